package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens repositories for commands that change them with the git executable. The configurations it opens live only
 * as long as their environment, so it keeps none of them.
 */
public final class ClientEnvironmentFactory implements WorkspaceStore {
    private final @NotNull Path git;
    private final @NotNull FileSystemAccess fileSystem;

    public ClientEnvironmentFactory(@NotNull Path git, @NotNull FileSystemAccess fileSystem) {
        this.git = git;
        this.fileSystem = fileSystem;
    }

    public @NotNull Repository7 createClientEnvironment(@NotNull RepositoryLocation location) {
        return new Repository7(this, openConfig(location.getPath(), OpenMode2.DEFAULT), git);
    }

    public @NotNull Repository7 createClientEnvironment(@NotNull ConversationRef repository) {
        return createClientEnvironment(new RepositoryLocation(repository.getPath()));
    }

    @Override
    public void onRepositoryChanged(@NotNull Config2 repository) {
    }

    @Override
    public @NotNull Config2 openConfig(@NotNull Path workTree, @NotNull OpenMode2 accessPolicy) {
        return new Config2(workTree, this, fileSystem, IndexSnapshotHolder::new, RepositoryCacheFactory.DEFAULT, accessPolicy);
    }
}
