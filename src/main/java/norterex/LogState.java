package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state a log context keeps for the views showing it (LogContext.getState); a context makes its own. With hidden
 * commits shown it holds the operation (merge, rebase, ...) the repository was in when the log read it.
 */
public final class LogState {
    @Nullable
    private volatile RebaseStateType repositoryState;

    public void apply(@NotNull Config2 config) {
        repositoryState = config.getRepositoryState();
    }

    @Nullable
    public RebaseStateType getRepositoryState() {
        return repositoryState;
    }
}
