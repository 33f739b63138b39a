package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A row of the laid-out log graph.
 */
public interface GraphRow {
    @NotNull
    GraphNode2 getNode();
}
