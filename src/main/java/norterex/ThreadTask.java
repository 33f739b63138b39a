package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Work run by a ThreadExecutor; it may hand further work to the same executor.
 */
public interface ThreadTask {
    void run(@NotNull ThreadExecutor executor) throws RepositoryException;
}
