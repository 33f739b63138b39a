package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The window's actions as a menu finds them, with the shortcut each is bound to. */
public interface KeyBindings extends MenuContext {
    /** The shortcut's text, or null when the action has none. */
    @Nullable
    String getKeystroke(@NotNull Event2 id);
}
