package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The branches a repository's view follows: the branch list shows them and the graph gives their refs a branch colour. */
public final class TrackingInfo {
    public static final TrackingInfo EMPTY = new TrackingInfo(Set.of());

    private final @NotNull Set<RefItem> branches;

    public TrackingInfo(@NotNull Set<RefItem> branches) {
        this.branches = branches;
    }

    public @NotNull Set<RefItem> getBranches() {
        return branches;
    }

    public @NotNull Set<BranchRef2> getRefs() {
        Set<BranchRef2> refs = new HashSet<>();
        for (RefItem branch : branches) {
            refs.add(branch.getRef());
        }
        return refs;
    }
}
