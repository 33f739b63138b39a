package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work done in the background with progress and cancellation; the task it returns, if any, finishes
 * the work on the UI thread.
 */
public interface UpdateJob {
    @Nullable
    EdtTask run(@NotNull Action3 progress, @NotNull CancelToken cancel) throws CancellationException2;
}
