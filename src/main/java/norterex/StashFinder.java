package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the newest stash of a repository.
 */
final class StashFinder {
    @NotNull
    private final CommitId commitId;

    /**
     * Null when the repository has no stash.
     */
    @Nullable
    static StashFinder find(@NotNull Repository6 repository) {
        Ref stash = repository.getRef("refs/stash");
        return stash != null && stash.getObjectId() != null ? new StashFinder(stash.getObjectId()) : null;
    }

    private StashFinder(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    @NotNull
    CommitId getCommitId() {
        return commitId;
    }
}
