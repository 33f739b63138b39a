/*
 * Debounces an update: each scheduleUpdate call restarts one display timer, so the update runs
 * once, delayMillis after the last call, and only if the control still exists.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Runs an update once a control has stopped changing its size for a while. */
final class ResizeHandler {
    @NotNull private final Runnable update;
    private final int delayMillis;
    @NotNull private final Control control;
    private final Runnable timer = this::fire;

    ResizeHandler(@NotNull Runnable update, int delayMillis, @NotNull Control control) {
        this.update = update;
        this.delayMillis = delayMillis;
        this.control = control;
    }

    void scheduleUpdate() {
        // A delay of -1 cancels the pending run of this same timer instance, which is why timer is
        // one stored Runnable.
        control.getDisplay().timerExec(-1, timer);
        control.getDisplay().timerExec(delayMillis, timer);
    }

    private void fire() {
        if (!control.isDisposed()) {
            update.run();
        }
    }
}
