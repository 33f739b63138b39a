package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The set of nodes that get a row in the layout.
 */
final class NodeSetAccessor {
    @NotNull
    private final Set nodes;

    NodeSetAccessor(@NotNull Set nodes) {
        this.nodes = nodes;
    }

    boolean contains(@NotNull Object node) {
        return nodes.contains(node);
    }

    void add(@NotNull Object node) {
        nodes.add(node);
    }
}
