package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Told when another window becomes active; old is null when the application itself was inactive. */
@FunctionalInterface
public interface ShellActivationListener {
    void activated(@Nullable Shell old, @NotNull Shell current);
}
