package norterex;

import org.jetbrains.annotations.NotNull;

/** The links of the history's commit details (parents, branches) reveal what they name in the tab. */
final class RepoControlsHelper implements DetailsListener {
    @NotNull
    private final RepoControls owner;

    RepoControlsHelper(@NotNull RepoControls owner) {
        this.owner = owner;
    }

    @Override
    public void showCommit(@NotNull CommitId commitId) {
        owner.revealCommit(commitId, false);
    }

    @Override
    public void showDetail(@NotNull BranchRef2 branch) {
        owner.revealRef(branch);
    }
}
