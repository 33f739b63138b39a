package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * A job that runs on the UI thread some milliseconds after it is fired; fires in between run it once. With immediate set the
 * first fire runs it at once. Nothing runs once its owner is disposed.
 */
abstract class BackgroundJob {
    private final int delay;
    private final boolean immediate;
    @NotNull
    private final EdtExecutor owner;
    private boolean scheduled;
    private boolean ranOnce;

    BackgroundJob(int delay, boolean immediate, @NotNull EdtExecutor owner) {
        this.delay = delay;
        this.immediate = immediate;
        this.owner = owner;
    }

    protected abstract void execute();

    /** Schedules the job; call on the UI thread. */
    final void fire() {
        Cleanup.assertEdt();
        if (owner.isDisposed()) {
            return;
        }
        if (immediate && !ranOnce) {
            ranOnce = true;
            execute();
            return;
        }
        if (scheduled) {
            return;
        }
        scheduled = true;
        Display.getCurrent().timerExec(delay, () -> {
            scheduled = false;
            if (!owner.isDisposed()) {
                execute();
            }
        });
    }
}
