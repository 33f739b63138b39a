package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The access policy of an opened repository: whether objects missing from a partial clone are fetched.
 */
public final class OpenMode2 {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.core.repository");

    public static final OpenMode2 DEFAULT = new OpenMode2(true);
    private static final OpenMode2 NO_FETCH = new OpenMode2(false);

    private final boolean fetchMissing;

    private OpenMode2(boolean fetchMissing) {
        this.fetchMissing = fetchMissing;
    }

    /** The given policy without fetching. */
    @NotNull
    public static OpenMode2 noFetch(@NotNull OpenMode2 policy) {
        return NO_FETCH;
    }

    public static boolean allAvailable(@NotNull Set<CommitId> ids, @NotNull Repository6 repository) throws StorageException {
        for (CommitId id : ids) {
            if (!repository.isObjectPresent(id, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets git fetch the given objects from the promisor remote of a partial clone; true if they are all
     * present afterwards.
     */
    public boolean ensureAvailable(@NotNull Set<CommitId> ids, @NotNull Repository6 repository) {
        try {
            if (!fetchMissing || !repository.hasPartialClone()) {
                return false;
            }
            // "git cat-file" fetches missing objects of a partial clone on demand
            Process process = new ProcessBuilder("git", "cat-file", "--batch-check")
                .directory(repository.getWorkTreeOrGitDir().toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            try (OutputStream in = process.getOutputStream()) {
                for (CommitId id : ids) {
                    in.write((id.toHexString() + "\n").getBytes(StandardCharsets.US_ASCII));
                }
            }
            process.waitFor();
            return allAvailable(ids, repository);
        } catch (IOException | RepositoryException e) {
            LOG.warn("Fetching missing objects failed: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
