package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches a log filter against results kept from an earlier search, instead of walking all
 * commits again.
 */
interface FilterCache {
    /**
     * The commits the kept results name.
     */
    @NotNull
    Set<CommitId> getCommitIds();

    /**
     * The matching entries, their id range and a notice for the user (or null), as first, second
     * and third.
     */
    @NotNull
    ResultTriple build(@NotNull ShownRefs roots, @Nullable CommitId selected, @NotNull GroupMap stashes, @NotNull CommitGraphAccess access,
                       @NotNull CommitInfoLoader loader, @NotNull CommitFilter filter, @NotNull Dependencies dependencies,
                       @NotNull NotesLookup notes, @NotNull NodeFactory nodeFactory) throws RepositoryException;

    /**
     * True if the results were found in the repository, not by a server.
     */
    boolean isLocal();
}
