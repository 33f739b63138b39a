package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The ref of a plain commit entry: the commit itself.
 */
final class CommitRefInfo implements RefInfo {
    @NotNull
    private final CommitId commitId;

    CommitRefInfo(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    @Override
    public CommitId getTargetKey() {
        return commitId;
    }
}
