package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the changes of a tree walk, one per path.
 */
public interface ChangeVisitor {
    void visit(@NotNull RefUpdate update) throws RepositoryException;

    /** Throws if the walk should stop. */
    void checkCancelled() throws RepositoryException;
}
