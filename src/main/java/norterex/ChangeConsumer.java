package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the changes a tree walk finds, and stops the walk when cancelled. */
interface ChangeConsumer {
    void accept(@NotNull TreeChange change) throws RepositoryException;

    void checkCancelled() throws RepositoryException;
}
