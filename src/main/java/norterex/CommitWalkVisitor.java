package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visits the nodes of a commit walk: each node with the child it was reached from (null for the start) and its parent
 * index there.
 */
interface CommitWalkVisitor {
    /** @return whether to go on to the node's parents */
    boolean visit(@NotNull WalkNode node, @Nullable WalkNode child, int index) throws RepositoryException;
}
