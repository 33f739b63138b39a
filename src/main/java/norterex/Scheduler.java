package norterex;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A runnable run once after a delay, or again and again with the delay as period, on the program's timer thread. Its
 * delay can be changed and the wait started anew (restart), e.g. to run a pending check at once.
 */
public final class Scheduler {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @NotNull
    private final Runnable runnable;
    private final boolean repeating;
    private long delayMillis;
    @Nullable
    private ScheduledFuture<?> future;

    private Scheduler(@NotNull Runnable runnable, long delayMillis, boolean repeating) {
        this.runnable = runnable;
        this.delayMillis = delayMillis;
        this.repeating = repeating;
    }

    @NotNull
    public static Scheduler schedule(long delayMillis, @NotNull Runnable runnable) {
        final Scheduler scheduler = new Scheduler(runnable, delayMillis, false);
        scheduler.restart();
        return scheduler;
    }

    @NotNull
    public static Scheduler scheduleRepeating(long periodMillis, @NotNull Runnable runnable) {
        final Scheduler scheduler = new Scheduler(runnable, periodMillis, true);
        scheduler.restart();
        return scheduler;
    }

    /** The delay (the period, if repeating) from the next restart on. */
    public synchronized void setDelay(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /** Drops the pending run and waits the delay anew. */
    public synchronized void restart() {
        if (future != null) {
            future.cancel(false);
        }
        future = repeating ? timer.scheduleWithFixedDelay(runnable, delayMillis, delayMillis, TimeUnit.MILLISECONDS)
                           : timer.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
