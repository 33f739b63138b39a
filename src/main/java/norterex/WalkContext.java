package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commit walks of one pull: over the repository's object store, for the branches as they were before it. */
public final class WalkContext {
    @NotNull
    private final Repository6 repository;

    private WalkContext(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    /** The branches table and the local branches before the pull name what the walks compare; they read the store. */
    @NotNull
    public static WalkContext of(@NotNull BranchTable table, @NotNull Set<BranchRef2> localBranches, @NotNull Repository6 repository) {
        return new WalkContext(repository);
    }

    /** A new walk. */
    @NotNull
    public RevisionWalk walker() {
        return new RevisionWalk(repository);
    }
}
