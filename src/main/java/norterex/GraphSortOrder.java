package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit order of a log graph and the commit it starts with (null for the default start).
 */
public final class GraphSortOrder implements ConnectorRules {
    public static final GraphSortOrder DEFAULT = new GraphSortOrder(SortMode.NATURAL, null);

    @NotNull
    private final SortMode mode;
    @Nullable
    private final CommitId startCommit;

    /**
     * Orders topologically, taking other branch heads in by commit time, with first or merged
     * parents first as the mode says.
     */
    @NotNull
    static List sort(@NotNull NodeIndex sortable, @NotNull GraphSortOrder order) {
        ParentOrder parentOrder = order.mode == SortMode.MERGE_PARENTS_FIRST ? ParentOrder.MERGE_PARENTS_FIRST : ParentOrder.FIRST_PARENT_FIRST;
        return new CommitOrderer(sortable, new OrderOptions(parentOrder, 0, PlacementStrategy.byTime, true)).sort();
    }

    public GraphSortOrder(@NotNull SortMode mode, @Nullable CommitId startCommit) {
        this.mode = mode;
        this.startCommit = startCommit;
    }

    @NotNull
    public SortMode getMode() {
        return mode;
    }

    @Nullable
    public CommitId getStartCommit() {
        return startCommit;
    }
}
