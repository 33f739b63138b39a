package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The shown repository as an action reads it: the branch checked out, with the branch it tracks. */
final class RepositoryInfo {
    @Nullable
    private final BranchSnapshot currentBranch;

    private RepositoryInfo(@Nullable BranchSnapshot currentBranch) {
        this.currentBranch = currentBranch;
    }

    @NotNull
    static RepositoryInfo of(@Nullable RepoEvent event) {
        final BranchRef2 branch = event != null ? event.getRepository().getBranch() : null;
        if (branch == null) {
            return new RepositoryInfo(null);
        }
        final RepoModel model = event.getCommitLog().getModel();
        final RefItem tracked = new RefIndex(model != null ? model.getTracking() : TrackingInfo.EMPTY).find(branch);
        return new RepositoryInfo(BranchSnapshot.create(branch, tracked != null ? tracked.getRef() : null, true, null, null));
    }

    /** The checked-out branch, null while HEAD is detached. */
    @Nullable
    BranchSnapshot getCurrentBranch() {
        return currentBranch;
    }
}
