package norterex;

/** Refreshes a view when asked, at most once an interval: {@link #trigger()} schedules {@link #refreshText()} unless one is pending. */
public abstract class RefreshTask {
    private final int intervalMillis;
    private final boolean paused;
    private final boolean disposed;
    private boolean pending;

    protected RefreshTask(int intervalMillis, boolean paused, boolean disposed) {
        this.intervalMillis = intervalMillis;
        this.paused = paused;
        this.disposed = disposed;
    }

    protected abstract void refreshText();

    public void trigger() {
        Cleanup.assertEdt();
        if (paused || disposed || pending) {
            return;
        }
        pending = true;
        Cleanup.getDisplay().timerExec(intervalMillis, () -> {
            pending = false;
            refreshText();
        });
    }
}
