package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commits a branch-details load has read so far, by id. */
final class CommitCache {
    private final Map<CommitId, Commit2> commits = new HashMap<>();

    interface Reader {
        void read(@NotNull CommitCache commits) throws RepositoryException;
    }

    /** Runs the reader with the cache to itself. */
    synchronized void access(@NotNull Reader reader) throws RepositoryException {
        reader.read(this);
    }

    /** The commit if it was read, else null. */
    @Nullable
    synchronized Commit2 getCommit(@NotNull CommitId id) {
        return commits.get(id);
    }

    /** The commit, read from the repository the first time. */
    @NotNull
    synchronized Commit2 load(@NotNull CommitId id, @NotNull RepositorySettings settings) throws RepositoryException {
        Commit2 commit = commits.get(id);
        if (commit == null) {
            commit = settings.getRepository().readTree(id);
            commits.put(id, commit);
        }
        return commit;
    }

    /** The ids of the commits read so far. */
    @NotNull
    synchronized Set<CommitId> getCommitIds() {
        return Set.copyOf(commits.keySet());
    }
}
