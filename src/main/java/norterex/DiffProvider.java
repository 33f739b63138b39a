package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The diff an AI commit message is composed from, and the repository it is read in. */
public interface DiffProvider {
    @NotNull
    ObjectReader getRepository();

    /** Runs the job that reads the diff; the message tells what it does. */
    void runInBackground(@NotNull String message, @NotNull Preferences preferences, @NotNull Runnable task, @NotNull ErrorReporter errorReporter);

    /** The diff, at most maxBytes long (longer diffs are cut there), with the given context lines or git's default. */
    @NotNull
    byte[] getDiffBytes(@NotNull Repository7 repository, int maxBytes, @Nullable Integer contextLines) throws RepositoryException;
}
