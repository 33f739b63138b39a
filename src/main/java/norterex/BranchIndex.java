package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Maps graph node keys to the lane key of their branch.
 */
public final class BranchIndex {
    private final Map<Object, Integer> keys = new HashMap<>();

    /**
     * Indexes the given rows by the lane of their first-parent edge, or their own lane.
     */
    public static BranchIndex of(Iterable<? extends GraphRow> rows) {
        BranchIndex index = new BranchIndex();
        for (GraphRow row : rows) {
            GraphNode2 node = row.getNode();
            Integer key = node.getRow();
            for (GraphEdge edge : (Iterable<GraphEdge>) node.getOutgoing()) {
                if (edge.getValue() == 0) {
                    key = edge.getLane().getKey();
                }
            }
            index.keys.put(node.getCommit(), key);
        }
        return index;
    }

    @Nullable
    public Integer get(Object key) {
        return keys.get(key);
    }
}
