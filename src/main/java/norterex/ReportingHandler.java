package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** Finishes jobs on the UI thread while the display lives, reporting their errors to the given reporter. */
final class ReportingHandler implements DisposableTarget {
    @NotNull
    private final ErrorReporter reporter;
    @NotNull
    private final Display display;

    ReportingHandler(@NotNull ErrorReporter reporter) {
        this.reporter = reporter;
        this.display = Display.getDefault();
    }

    @Override
    public boolean isDisposed() {
        return display.isDisposed();
    }

    @Override
    public void executeInEdt(@NotNull EdtTask task) {
        Cleanup.asyncExec(() -> task.runInEdt(reporter), display);
    }

    @NotNull
    @Override
    public ErrorReporter createShellTarget() {
        return reporter;
    }
}
