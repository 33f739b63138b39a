package norterex;

import org.jetbrains.annotations.NotNull;

/** A repeating UI-thread timer that calls {@link #tick()} every interval between {@link #start()} and {@link #stop()}. */
public abstract class AutoRefresh {
    private final int intervalMillis;
    private final boolean autoCancel;
    private final @NotNull EdtExecutor owner;
    private final @NotNull Runnable timer = this::onTimer;
    private boolean running;

    /** With {@code autoCancel} the timer stops once the owner is disposed; otherwise it only skips the ticks. */
    protected AutoRefresh(int intervalMillis, boolean autoCancel, @NotNull EdtExecutor owner) {
        this.intervalMillis = intervalMillis;
        this.autoCancel = autoCancel;
        this.owner = owner;
    }

    protected abstract void tick();

    public void start() {
        Cleanup.assertEdt();
        if (running) {
            return;
        }
        running = true;
        Cleanup.getDisplay().timerExec(intervalMillis, timer);
    }

    public void stop() {
        Cleanup.assertEdt();
        if (!running) {
            return;
        }
        running = false;
        Cleanup.getDisplay().timerExec(-1, timer);
    }

    private void onTimer() {
        if (!running) {
            return;
        }
        if (owner.isDisposed()) {
            if (autoCancel) {
                running = false;
                return;
            }
        } else {
            tick();
        }
        if (running) {
            Cleanup.getDisplay().timerExec(intervalMillis, timer);
        }
    }
}
