package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which refs depend on a commit (point at it), for a {@link ChangeTracker}.
 */
interface DependencyGraph {
    /** The refs ({@link BranchRef2}) pointing at {@code node}; empty if none. */
    @NotNull
    Set getDependents(@NotNull CommitId node);
}
