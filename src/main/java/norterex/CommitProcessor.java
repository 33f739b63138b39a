package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits of a walk one by one, each with its parents' ids ({@link TreeWalks#processCommits}).
 */
interface CommitProcessor {
    /** @return whether the walk goes on */
    boolean process(@NotNull CommitId commit, @NotNull List parents) throws RepositoryException;
}
