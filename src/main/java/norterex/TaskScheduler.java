package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the background work of a graph column (such as the overlap column) for the latest request only: each
 * {@link #addTaskRunner} starts a run with a new token, and a run's results reach the UI only while its token is the latest.
 */
public interface TaskScheduler {
    void addTaskRunner(@NotNull TaskRunner2 runner);

    /** Runs the task on the UI thread unless a newer run was started meanwhile. */
    void schedule(@NotNull UUID token, @NotNull Runnable task);

    void start();

    /** Makes every started run stale. */
    void stop();

    /** Whether the run of the token is stale. */
    boolean cancel(@NotNull UUID token);

    boolean isAvailable();
}
