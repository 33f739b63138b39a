package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The shown repository's branches with the refs they are based on (the branches they track), as the feature range reads them. */
final class RefIndex {
    @NotNull
    private final TrackingInfo tracking;

    RefIndex(@NotNull TrackingInfo tracking) {
        this.tracking = tracking;
    }

    /** The item of the ref the given one is based on (the branch it tracks), null if it has none. */
    @Nullable
    RefItem find(@NotNull BranchRef2 ref) {
        for (RefItem item : tracking.getBranches()) {
            if (item.getRef().equals(ref) && item.getTrackingRef() != null) {
                return new RefItem(item.getTrackingRef(), null, null);
            }
        }
        return null;
    }

    /** Every branch to choose a base from: a local branch with the one it tracks, else the ref alone as the base. */
    @NotNull
    List<Entry> getAllRefs() {
        final List<Entry> entries = new ArrayList<>();
        for (RefItem item : tracking.getBranches()) {
            entries.add(item.getRef().isLocalBranch() ? new Entry(item.getRef(), item.getTrackingRef()) : new Entry(null, item.getRef()));
        }
        return entries;
    }

    @NotNull
    Set<BranchRef2> getRefSet() {
        return tracking.getRefs();
    }

    /** A branch to choose: the local branch (head) and the ref it is based on (base); either may be missing. */
    record Entry(@Nullable BranchRef2 head, @Nullable BranchRef2 base) {
        @Nullable
        BranchRef2 getHead() {
            return head;
        }

        @Nullable
        BranchRef2 getBase() {
            return base;
        }
    }
}
