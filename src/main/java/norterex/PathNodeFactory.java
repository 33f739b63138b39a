/*
 * Creates the nodes of a path's log graph as PathNode instances, which get their path changes and
 * parent links later through setup; copies keep those changes and links.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the entries of the log graph of a path.
 */
final class PathNodeFactory implements NodeFactory {
    @NotNull
    @Override
    public CommitEntry createNode(@NotNull CommitId commitId, int index, boolean isRoot, @NotNull NodeKind kind, @Nullable RefInfo ref,
                                  boolean stopped, boolean selected) {
        // The ref is not passed on; setup later falls back to a ref built from the commit's own
        // key.
        return new PathNode(commitId, index, isRoot, kind, stopped, selected);
    }

    @NotNull
    @Override
    public GraphNode copy(@NotNull GraphNode node) {
        // Only PathNode works here; passing the dirty flag marks the copy of a clean node stale.
        return PathNode.copy((PathNode) node, node.isDirty());
    }

    @Override
    public void copyLinks(@NotNull GraphNode node, @NotNull GraphNode copy, @NotNull Map copyMap) {
        GraphNode.copyLinks(node, copy, copyMap);
    }
}
