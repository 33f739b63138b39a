package norterex;

import org.jetbrains.annotations.NotNull;

/** The links of the history's commit details (parents, branches, tags) reveal the commits they name in the tab. */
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

    // a branch or tag link selects the ref's commit
    @Override
    public void showDetail(@NotNull BranchRef2 branch) {
        final UiState refs = owner.getSnapshot().getUiState();
        final RefItem item = refs == null ? null : Joiner.union(refs.getBranches(), refs.getTags()).stream()
                .filter(ref -> ref.getRef().equals(branch)).findFirst().orElse(null);
        if (item != null && item.getCommitId() != null) {
            owner.revealCommit(item.getCommitId(), true);
        }
    }
}
