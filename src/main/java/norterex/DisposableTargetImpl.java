package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** Finishes jobs on the UI thread for as long as the program's display lives, reporting to the active window. */
final class DisposableTargetImpl implements DisposableTarget {
    @NotNull
    private final Display display;

    DisposableTargetImpl(@NotNull Display display) {
        this.display = display;
    }

    @Override
    public boolean isDisposed() {
        return display.isDisposed();
    }

    @Override
    public void executeInEdt(@NotNull EdtTask task) {
        Cleanup.asyncExec(() -> task.runInEdt(Cleanup.getErrorReporter()), display);
    }

    @NotNull
    @Override
    public ErrorReporter createShellTarget() {
        return Cleanup.getErrorReporter();
    }
}
