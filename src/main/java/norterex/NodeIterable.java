package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The commits below a visited commit, handed to a visitor with their depth (0 for the first parent's line) and index.
 */
interface NodeIterable {
    void iterate(@NotNull Visitor visitor) throws RepositoryException;

    interface Visitor {
        /** @return whether to go on */
        boolean visit(@NotNull CommitId child, int depth, int index);
    }
}
