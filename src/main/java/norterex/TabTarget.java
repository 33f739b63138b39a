package norterex;

import org.jetbrains.annotations.NotNull;

/** Finishes a job on the UI thread in a main window, as long as the window is open. */
public final class TabTarget implements DisposableTarget {
    @NotNull
    private final Tab tab;
    @NotNull
    private final ErrorReporter reporter;

    public TabTarget(@NotNull Tab tab, @NotNull ErrorReporter reporter) {
        this.tab = tab;
        this.reporter = reporter;
    }

    @Override
    public boolean isDisposed() {
        return tab.isDisposed();
    }

    @Override
    public void executeInEdt(@NotNull EdtTask task) {
        Cleanup.asyncExec(() -> task.runInEdt(reporter), tab);
    }

    @NotNull
    @Override
    public ErrorReporter createShellTarget() {
        return reporter;
    }
}
