package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives tree entries: raw path, object id and mode.
 */
@FunctionalInterface
public interface EntryConsumer {
    void accept(byte @NotNull [] path, @Nullable CommitId id, @NotNull FileModeType mode) throws RepositoryException;
}
