package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A ref as the branch lists, the refs tree and the graph's ref labels show it: the ref, its commit and the ref it tracks. */
public class RefItem {
    private final @NotNull BranchRef2 ref;
    private final @Nullable CommitInfo commit;
    private final @Nullable BranchRef2 trackingRef;

    public RefItem(@NotNull BranchRef2 ref, @Nullable CommitInfo commit, @Nullable BranchRef2 trackingRef) {
        this.ref = ref;
        this.commit = commit;
        this.trackingRef = trackingRef;
    }

    public @NotNull BranchRef2 getRef() {
        return ref;
    }

    public @NotNull BranchRef2 getBranchRef() {
        return ref;
    }

    public @Nullable CommitInfo getCommit() {
        return commit;
    }

    public @Nullable CommitId getCommitId() {
        return commit != null ? commit.getId() : null;
    }

    public @Nullable BranchRef2 getTrackingRef() {
        return trackingRef;
    }

    public boolean isBranch() {
        return ref.isBranch();
    }

    /** The ref's name if it is a branch (as BranchSnapshot.getName gives it), else null. */
    public @Nullable String getBranchName() {
        return ref.isBranch() ? ref.getName() : null;
    }

    @Override
    public String toString() {
        return ref.getName();
    }
}
