/*
 * A refresh step named "pull requests" whose state is the model's repository info. refresh asks
 * the CommitLoader for that repository's pull requests, passing the model's current provider. It
 * yields a ChangeBatch with a new model only when something new was loaded; that model's provider
 * also takes the branches from the model's UI state.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.AppContext;

/** Refreshes the pull requests of a model's repository after the model itself. */
final class CommitLoaderStep implements RefreshStep<ConversationRef> {
    private final @NotNull CommitLoader commitLoader;

    CommitLoaderStep(@NotNull CommitLoader commitLoader) {
        this.commitLoader = commitLoader;
    }

    @Override
    public @NotNull String name() {
        return "pull requests";
    }

    @Override
    public @Nullable ConversationRef createState(@NotNull RepoModel model, @NotNull AppContext context) {
        return model.getRepoInfo();
    }

    @Override
    public @Nullable ChangeBatch refresh(RepoModel model, ConversationRef repository, RefreshRequest request, @NotNull Progress progress)
            throws RepositoryException {
        ProviderMerge loaded = commitLoader.load(repository, model.getProvider(), progress);
        // Null means there is no provider to load from, and the same instance means nothing
        // changed; either way returning null leaves the model as it is.
        if (loaded == null || loaded == model.getProvider()) {
            return null;
        }
        return new ChangeBatch(RepoModel.withProvider(model, loaded.withBranches(model.getUiState())), false);
    }

    @Override
    public @NotNull Set<Path> filterPaths(Set<Path> paths, boolean complete) {
        return paths;
    }
}
