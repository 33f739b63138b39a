package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** What a log's walk is limited by: the performance limit checker and the commits it leaves out. */
public final class LimitPredicate {
    @NotNull
    private final ExcludedNodes nodes;

    public LimitPredicate(@NotNull CountingLimit checker, @NotNull ExcludedNodes nodes) {
        this.nodes = nodes;
    }

    /** The log's row limit. */
    public int getLimit() {
        return nodes.getLimit();
    }

    /** The commits the walk stops at. */
    @NotNull
    public Set<CommitId> getStopped() {
        return nodes.getStopped();
    }
}
