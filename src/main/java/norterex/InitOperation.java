package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The initialization a repository tab was opened for (RepoControls.createInitOperation): the tab opens the
 * repository once it exists.
 */
public interface InitOperation {
    /** The repository exists now: the tab opens it. */
    void finished();

    /** Runs the initialization as a command of the tab (RepositoryInitializer.attachListener hears of its end). */
    void run(@NotNull ViewFactory command);
}
