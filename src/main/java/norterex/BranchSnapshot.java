package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A branch as a ref action sees it: the ref and the ref it is compared with (its tracked branch). */
public final class BranchSnapshot {
    private final @NotNull BranchRef2 ref;
    private final @Nullable BranchRef2 baseRef;

    private BranchSnapshot(@NotNull BranchRef2 ref, @Nullable BranchRef2 baseRef) {
        this.ref = ref;
        this.baseRef = baseRef;
    }

    public static @NotNull BranchSnapshot create(@NotNull BranchRef2 ref, @Nullable BranchRef2 baseRef, boolean head, @Nullable Integer aheadCount, @Nullable Integer behindCount) {
        return new BranchSnapshot(ref, baseRef);
    }

    public @NotNull BranchRef2 getRef() {
        return ref;
    }

    public @NotNull BranchRef2 getBranchRef() {
        return ref;
    }

    /** The branch itself (its ref). */
    public @NotNull BranchRef2 getBranch() {
        return ref;
    }

    public @Nullable BranchRef2 getBaseRef() {
        return baseRef;
    }

    /** The branch's own commits: those not on the ref it is compared with. */
    public @NotNull RefRange getContent() {
        return new RefRange(baseRef, ref);
    }

    /** Whether no ref is left of the branch (deleted: BranchRef2.NONE). */
    public boolean isDeleted() {
        return ref.equals(BranchRef2.NONE);
    }

    public @NotNull String getName() {
        return ref.getName();
    }
}
