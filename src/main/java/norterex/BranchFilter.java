package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The branches a log is shown for (GraphModel.getActiveBranchesFilter). */
final class BranchFilter {
    @NotNull
    private final GraphModel graph;

    private BranchFilter(@NotNull GraphModel graph) {
        this.graph = graph;
    }

    @NotNull
    static BranchFilter of(@NotNull GraphModel graph) {
        return new BranchFilter(graph);
    }

    /** Whether the log shows the ref; no filter matches nothing. */
    static boolean matches(@NotNull BranchRef2 ref, @Nullable BranchFilter filter) {
        return filter != null && filter.graph.containsRef(ref);
    }
}
