package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What WorktreeManager keeps of one work tree: whether a window shows it, its last state, its refresh and file monitor. */
final class RootEntry {
    @NotNull
    final Path path;
    boolean open;
    @Nullable
    RootState state;
    @Nullable
    RootRefreshTask refreshTask;
    @Nullable
    MonitorHandle monitor;
    // requests that came while a refresh ran, to be followed up once it is done
    int pendingRequests;
    // requests that came while a refresh was scheduled (all served by that one)
    int scheduledRequests;
    // when the last refresh started (ms)
    long lastDelay;

    RootEntry(@NotNull Path path) {
        this.path = path;
    }

    /** Runs the task on the UI thread after the delay, unless the owner is disposed by then. */
    void schedule(int delayMs, @NotNull Runnable task, @NotNull EdtExecutor owner) {
        scheduledRequests++;
        Cleanup.invokeDelayed(delayMs, () -> {
            if (!owner.isDisposed()) {
                task.run();
            }
        });
    }
}
