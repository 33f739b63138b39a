package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A local branch's tracking as its list row shows it: the tracked branch (null when it is gone), the branch tracking
 * is configured to push to, and the commit of the tracked branch.
 */
public record RefTrackingInfo(@Nullable BranchRef2 trackedRef, @Nullable BranchRef2 pushRef, @Nullable CommitId commitId) {
    @Nullable
    public BranchRef2 getTrackedRef() {
        return trackedRef;
    }

    @Nullable
    public BranchRef2 getPushRef() {
        return pushRef;
    }

    @Nullable
    public CommitId getCommitId() {
        return commitId;
    }
}
