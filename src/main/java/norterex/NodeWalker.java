package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a repository's commits as {@link WalkNode}s (the present {@link GraphWalker} is the graph's lane layout, another
 * thing).
 */
interface NodeWalker {
    /** The node's rank in the walk order. */
    int getRank(@NotNull WalkNode node);

    /** Hands {@code node} and the commits below it to {@code visitor}. */
    void traverse(@NotNull WalkNode node, @NotNull CommitWalkVisitor visitor) throws RepositoryException;
}
