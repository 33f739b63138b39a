package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Passes all non-tree entries of a tree, recursively, to a consumer.
 */
public interface TreeSource {
    void walk(@NotNull EntryConsumer consumer) throws RepositoryException;
}
