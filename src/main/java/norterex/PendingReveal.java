package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Commits to reveal that were asked for before the tab's graph was ready: revealed once the model is loaded. */
final class PendingReveal implements Runnable {
    @NotNull
    private final RepoControls owner;
    @NotNull
    private final Set commits;
    private final boolean allowAllBranchesAndTags;

    PendingReveal(@NotNull RepoControls owner, @NotNull Set commits, boolean allowAllBranchesAndTags) {
        this.owner = owner;
        this.commits = commits;
        this.allowAllBranchesAndTags = allowAllBranchesAndTags;
    }

    @Override
    public void run() {
        if (!owner.disposed) {
            owner.revealCommits(commits, allowAllBranchesAndTags);
        }
    }
}
