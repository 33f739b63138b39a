package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit a pending operation stopped at, or null when its ref is gone.
 */
final class OperationData {
    @Nullable
    private final CommitId commitId;

    @NotNull
    static OperationData load(@NotNull OperationState state, @NotNull ThreadExecutor executor, @NotNull Repository6 repository) {
        return new OperationData(repository.resolveRevision(state.getTarget()));
    }

    private OperationData(@Nullable CommitId commitId) {
        this.commitId = commitId;
    }

    @Nullable
    CommitId getCommitId() {
        return commitId;
    }
}
