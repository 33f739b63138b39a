package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a window's actions are registered under their action ids, for its menus and shortcuts to reach them. */
public interface CompareContext {
    /** Binds the action to the id and registers it. */
    void register(@NotNull Action2 action, @NotNull Event2 id);
}
