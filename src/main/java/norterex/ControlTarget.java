/*
 * Ties EDT task execution and shell-target reporting to one AbstractWindow: tasks report errors to
 * the given ErrorReporter, and the target counts as disposed exactly when the window is.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public final class ControlTarget extends DisposableEdtTarget {
    private final AbstractWindow control;

    public ControlTarget(@NotNull final AbstractWindow control,
                         @NotNull final ErrorReporter target) {
        super(target);
        this.control = control;
    }

    /** The window whose commands run here. */
    @NotNull
    public AbstractWindow getWindow() {
        return control;
    }

    @Override
    public boolean isDisposed() {
        return control.isDisposed();
    }
}
