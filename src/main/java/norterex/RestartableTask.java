package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A window timer: {@link #restart()} (re)schedules its run after the delay on the UI thread, and a repeating one
 * schedules itself again after each run, until the window is disposed.
 */
public abstract class RestartableTask implements WindowTask {
    private final AbstractWindow window;
    private final int delayMillis;
    private boolean repeating;
    private Runnable scheduled;

    protected RestartableTask(@NotNull AbstractWindow window, int delayMillis) {
        this.window = window;
        this.delayMillis = delayMillis;
    }

    public final void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    @Override
    public final void restart() {
        Cleanup.assertEdt();
        if (window.isDisposed()) {
            return;
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                if (scheduled != this || window.isDisposed()) {
                    return;
                }
                scheduled = null;
                onTimer();
                if (repeating) {
                    restart();
                }
            }
        };
        scheduled = run;
        window.getShell().getDisplay().timerExec(delayMillis, run);
    }

    protected abstract void onTimer();
}
