package norterex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The lanes of a log: the roots and tags it was built for, the index range, each branch's tip by its index and the edges
 * between branches (a commit of one branch lying on another).
 */
public record LaneModel(@NotNull Set roots, @NotNull Set tags, int start, int end, @NotNull Map<Integer, CommitId> tips,
                        @NotNull List<int[]> edges) {
}
