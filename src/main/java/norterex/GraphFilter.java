package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A compacted history graph's filter (GraphCompaction): whether selected refs stay visible, the branches not resolved yet
 * (BranchRef2.ANY for every first-parent line) and the compaction range with the count of nodes always kept.
 */
record GraphFilter(boolean selected, @NotNull Set unresolvedBranches, @NotNull FilterOptions options) {
}
