package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Loads the build states of a repository's branches and pull requests from its CI server. */
interface CiOperations {
    @NotNull
    CiState load(@NotNull ConversationRef root, @NotNull List<? extends WorkingStatus.Entry> pullRequests, @NotNull CiState previous,
                 @NotNull Progress progress) throws RepositoryException;
}
