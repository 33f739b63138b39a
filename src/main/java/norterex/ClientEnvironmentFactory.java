package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Opens repositories for commands that change them with the git executable. The configurations it opens live only
 * as long as their environment, so it keeps none of them.
 */
public final class ClientEnvironmentFactory implements WorkspaceStore {
    private final @NotNull Path git;
    private final @NotNull FileSystemAccess fileSystem;

    // the environment of each git command that talks to remotes (GitContext's: the program's SSH relay and askpass helpers)
    private final @NotNull Supplier<GitCommandEnvironment> commandEnvironments;

    public ClientEnvironmentFactory(@NotNull Path git, @NotNull FileSystemAccess fileSystem) {
        this(git, fileSystem, () -> new GitCommandEnvironment() {
            @Override
            protected void fillEnvironment(String askPassId, @NotNull Map<String, String> environment) {
            }
        });
    }

    public ClientEnvironmentFactory(@NotNull Path git, @NotNull FileSystemAccess fileSystem,
                                    @NotNull Supplier<GitCommandEnvironment> commandEnvironments) {
        this.git = git;
        this.fileSystem = fileSystem;
        this.commandEnvironments = commandEnvironments;
    }

    /** A new environment for one git command that talks to remotes. */
    public @NotNull GitCommandEnvironment createCommandEnvironment() {
        return commandEnvironments.get();
    }

    public @NotNull Repository7 createClientEnvironment(@NotNull RepositoryLocation location) {
        return new Repository7(this, openConfig(location.getPath(), OpenMode2.DEFAULT), git);
    }

    public @NotNull Repository7 createClientEnvironment(@NotNull ConversationRef repository) {
        return createClientEnvironment(new RepositoryLocation(repository.getPath()));
    }

    public @NotNull Repository7 createClientEnvironment(@NotNull ObjectReader repository) {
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
