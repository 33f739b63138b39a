package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A local branch in the branch lists: how it tracks its upstream branch and how far it is ahead and behind. */
public class CurrentBranchItem extends RefItem {
    private final @NotNull TrackingStatus tracking;
    private final int aheadCount;
    private final int behindCount;
    private final boolean current;

    public CurrentBranchItem(@NotNull BranchRef2 ref, @Nullable CommitInfo commit, @Nullable BranchRef2 trackingRef,
                             @NotNull TrackingStatus tracking, int aheadCount, int behindCount, boolean current) {
        super(ref, commit, trackingRef);
        this.tracking = tracking;
        this.aheadCount = aheadCount;
        this.behindCount = behindCount;
        this.current = current;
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
