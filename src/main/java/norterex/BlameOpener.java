package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a file's blame window; null when it can't be shown. */
public interface BlameOpener {
    @Nullable
    BlamePage open(@NotNull TreeKey key, @Nullable CommitId commit, @NotNull AppContext context, @NotNull CancelToken cancel,
                   @NotNull ProgressSink progress, @NotNull ErrorReporter reporter) throws CancellationException2;
}
