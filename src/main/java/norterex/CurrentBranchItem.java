package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A local branch in the branch lists: how it tracks its upstream branch and how far it is ahead and behind. */
public class CurrentBranchItem extends RefItem {
    private final @NotNull TrackingStatus tracking;
    private final int aheadCount;
    private final int behindCount;
    private final boolean current;
    private final @Nullable WorktreeInfo worktree;

    public CurrentBranchItem(@NotNull BranchRef2 ref, @Nullable CommitInfo commit, @Nullable BranchRef2 trackingRef,
                             @NotNull TrackingStatus tracking, int aheadCount, int behindCount, boolean current) {
        this(ref, commit, trackingRef, tracking, aheadCount, behindCount, current, null);
    }

    public CurrentBranchItem(@NotNull BranchRef2 ref, @Nullable CommitInfo commit, @Nullable BranchRef2 trackingRef,
                             @NotNull TrackingStatus tracking, int aheadCount, int behindCount, boolean current,
                             @Nullable WorktreeInfo worktree) {
        super(ref, commit, trackingRef);
        this.tracking = tracking;
        this.aheadCount = aheadCount;
        this.behindCount = behindCount;
        this.current = current;
        this.worktree = worktree;
    }

    /** The work tree the branch of the item is checked out in, or null (also for other refs than local branches). */
    public static @Nullable WorktreeInfo findWorktree(@NotNull RefItem item) {
        return item instanceof CurrentBranchItem branch ? branch.worktree : null;
    }

    /** The work tree the branch is checked out in, or null. */
    public @Nullable WorktreeInfo getWorktree() {
        return worktree;
    }

    public @NotNull TrackingStatus getTracking() {
        return tracking;
    }

    public int getAheadCount() {
        return aheadCount;
    }

    public int getBehindCount() {
        return behindCount;
    }

    /** Whether HEAD points to this branch. */
    public boolean isCurrent() {
        return current;
    }
}
