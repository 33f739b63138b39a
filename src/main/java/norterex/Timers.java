package norterex;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/** Background checks that repeat for the life of the program. */
public final class Timers {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Timers");
        thread.setDaemon(true);
        return thread;
    });

    private Timers() {
    }

    /** Runs {@code task} every {@code periodMillis} milliseconds, the first time after one period. */
    public static void schedule(long periodMillis, @NotNull Runnable task) {
        EXECUTOR.scheduleWithFixedDelay(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
