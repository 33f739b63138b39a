package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the entries of a log walk in walk order (children before parents) and publishes those
 * that pass its filter.
 */
interface FilterChain {
    /**
     * @param parentIds the parents the walk followed from this entry
     */
    void apply(@NotNull CommitEntry node, @NotNull CommitId[] parentIds, @NotNull CancelToken cancel) throws RepositoryException;

    /**
     * True if the chain may leave out entries.
     */
    boolean isFiltered();

    /**
     * Called when the walk is done; the resolver gives an entry for a commit the walk did not
     * reach. Complete tells whether the walk reached every commit.
     */
    void setListener(boolean complete, @NotNull Function<CommitId, CommitEntry> resolver);
}
