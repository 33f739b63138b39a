package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Receives object ids one by one.
 */
@FunctionalInterface
public interface CommitIdConsumer {
    void accept(@NotNull CommitId id) throws RepositoryException;
}
