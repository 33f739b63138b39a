package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The refs that reach a commit, each with the visit count at which the walk met it (a {@link ChangeTracker} result).
 */
record NodeSnapshot(@NotNull CommitId node, @NotNull Map<BranchRef2, Integer> refs) {
}
