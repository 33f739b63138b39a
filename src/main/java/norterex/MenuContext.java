package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the action that handles an action id where a menu is shown. */
@FunctionalInterface
public interface MenuContext {
    @Nullable
    Action2 getAction(@NotNull Event2 id);
}
