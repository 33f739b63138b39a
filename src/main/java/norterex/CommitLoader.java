package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the pull requests of repositories from their hosting providers. This build of the program has no hosting-provider
 * client, so it loads none and a model's {@link ProviderMerge} stays without provider.
 */
public final class CommitLoader {
    /** The root a model refresh merges pull-request states under: the repository's common git directory. */
    @Nullable
    MergeRoot mergeRoot(@Nullable ConversationRef repository) {
        return repository != null ? new MergeRoot(repository.getRepoDir()) : null;
    }

    /** The repository's pull requests; null when it has no hosting provider to load them from. */
    @Nullable
    ProviderMerge load(@NotNull ConversationRef repository, @NotNull ProviderMerge previous, @NotNull Progress progress) {
        return AzurePullRequests.load(repository, previous);
    }
}
