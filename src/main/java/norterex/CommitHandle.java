package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit a history row refers to. */
public record CommitHandle(@NotNull CommitId commitId) {
    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }
}
