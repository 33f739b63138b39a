package norterex;

import org.jetbrains.annotations.NotNull;

/** Another ref of a local branch (its tracked or a same-named remote branch) and how far the branch is ahead of and behind it. */
public final class BranchDelta {
    @NotNull private final BranchRef2 ref;
    private final int aheadCount;
    private final int behindCount;

    public BranchDelta(@NotNull BranchRef2 ref, int aheadCount, int behindCount) {
        this.ref = ref;
        this.aheadCount = aheadCount;
        this.behindCount = behindCount;
    }

    @NotNull
    public BranchRef2 getRef() {
        return ref;
    }

    public int getAheadCount() {
        return aheadCount;
    }

    public int getBehindCount() {
        return behindCount;
    }
}
