package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks commits from start points to their ancestors, newest commit time first.
 */
public interface CommitWalker {
    void markStart(@NotNull CommitId id) throws MissingObjectException;

    /** The next commit, or null when all are walked. */
    @Nullable
    Commit2 next() throws MissingObjectException;
}
