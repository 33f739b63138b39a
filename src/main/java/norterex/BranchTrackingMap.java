package norterex;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The upstream branch of each local branch, with the branch HEAD is on ({@link BranchRef2#NONE} if detached).
 */
public final class BranchTrackingMap extends HashMap<BranchRef2, BranchRef2> {
    @NotNull private final BranchRef2 headRef;

    public BranchTrackingMap(@NotNull BranchRef2 headRef) {
        this.headRef = headRef;
    }

    @NotNull
    public BranchRef2 getHeadRef() {
        return headRef;
    }

    /** The upstream of the branch, or null. */
    @Nullable
    public BranchRef2 getRelatedRef(@NotNull BranchRef2 branch) {
        return get(branch);
    }

    /** The branch with its upstream, or null when it has none. */
    @Nullable
    public TrackingPair find(@NotNull BranchRef2 branch) {
        final BranchRef2 upstream = get(branch);
        return upstream != null ? new TrackingPair(branch, upstream) : null;
    }
}
