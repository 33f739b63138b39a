package norterex;

import org.jetbrains.annotations.NotNull;

/** A named background job that stops when its token is cancelled. */
public interface QueuedTask {
    String getName();

    void run(@NotNull CancelToken token);
}
