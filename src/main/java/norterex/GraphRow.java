package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of the laid-out log graph.
 */
public interface GraphRow {
    @NotNull
    GraphNode2 getNode();

    /**
     * The commit entry this row shows (its node's commit), or null when the row shows no commit entry.
     */
    @Nullable
    default CommitEntry getCommit() {
        GraphNode2 node = getNode();
        return node != null && node.getCommit() instanceof CommitEntry entry ? entry : null;
    }
}
