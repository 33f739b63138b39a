package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and copies the entries of one kind of log graph.
 */
interface NodeFactory {
    /**
     * @param index    the commit's position in the commit net
     * @param stopped  true for a commit the walk does not go beyond
     * @param selected true for the commit to select (usually HEAD)
     */
    @NotNull
    CommitEntry createNode(@NotNull CommitId commitId, int index, boolean isRoot, @NotNull NodeKind kind, @Nullable RefInfo ref,
                           boolean stopped, boolean selected);

    /**
     * A copy with the node's state but without its links.
     */
    @NotNull
    GraphNode copy(@NotNull GraphNode node);

    /**
     * Gives the copy the links of the node, each pointing to the copy of its target in copyMap.
     */
    void copyLinks(@NotNull GraphNode node, @NotNull GraphNode copy, @NotNull Map copyMap);
}
