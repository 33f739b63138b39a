package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The labels, shortcuts and toolbar looks of the actions that menus show. */
public interface MenuFactory {
    @NotNull
    ActionRegistry.Entry register(@NotNull Event2 id, @NotNull String label);

    @Nullable
    ActionRegistry.Entry find(@NotNull Event2 id);
}
