package norterex;

import org.jetbrains.annotations.NotNull;

/** A stash of the repository as the stashes view lists it (UiState.getStashes()). */
public final class StashItem {
    private final @NotNull CommitId commitId;

    public StashItem(@NotNull CommitId commitId) {
        this.commitId = commitId;
    }

    public @NotNull CommitId getCommitId() {
        return commitId;
    }
}
