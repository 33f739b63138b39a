package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs background tasks one after another. */
public interface TaskQueue {
    void submit(@NotNull QueuedTask task);

    /** Drops the waiting tasks; the running one goes on. */
    void clear();

    /** Drops the waiting tasks and cancels the running one. */
    void cancel();

    /** Waits until every submitted task has run. */
    void flush();
}
