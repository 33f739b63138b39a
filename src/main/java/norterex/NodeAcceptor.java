package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a log entry matches a filter.
 */
interface NodeAcceptor {
    boolean accepts(@NotNull CommitEntry node, @NotNull CancelToken cancel) throws RepositoryException;
}
