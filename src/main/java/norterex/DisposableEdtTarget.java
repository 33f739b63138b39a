/*
 * Shared base for disposable targets: it runs tasks asynchronously on the EDT against the stored
 * ErrorReporter and hands out shell adapters that consult the subclass's isDisposed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

abstract class DisposableEdtTarget implements EdtExecutor, DisposableTarget {
    final ErrorReporter target;

    protected DisposableEdtTarget(@NotNull final ErrorReporter target) {
        this.target = target;
    }

    @Override
    public void executeInEdt(@NotNull final EdtTask task) {
        Cleanup.asyncExec(() -> task.runInEdt(target), this);
    }

    @NotNull
    @Override
    public ErrorReporter createShellTarget() {
        // Returns a fresh adapter on each call; each adapter reads this target's disposal state
        // whenever it is used.
        return new ShellTargetAdapter(this);
    }
}
