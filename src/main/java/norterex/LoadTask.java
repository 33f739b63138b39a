package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A load of a view's content off the UI thread; its result is applied in the UI thread. */
interface LoadTask {
    String getTaskName();

    /** Loads; the result runs in the UI thread afterwards, if any. */
    @Nullable
    EdtTask run(@NotNull CancelToken token) throws GraphException;
}
