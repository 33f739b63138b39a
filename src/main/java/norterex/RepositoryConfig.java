package norterex;

import java.nio.file.Path;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

/**
 * The config of a repository ("config" in its common directory) over the system and global config,
 * reread when a file changes.
 */
public final class RepositoryConfig extends Repository {
    private RepositoryConfig(@NotNull Repository parent, @NotNull Path file, @NotNull FileSystemAccess context, @NotNull Path gitDir) {
        super(parent, file, context, gitDir);
    }

    @NotNull
    @SneakyThrows(AiConfigException.class)
    public static RepositoryConfig load(@NotNull Path commonDir, @NotNull FileSystemAccess context) {
        RepositoryConfig config = new RepositoryConfig(openDefault(context), commonDir.resolve("config"), context, commonDir);
        config.read();
        return config;
    }

    public void refresh() throws AiConfigException {
        refreshIfChanged();
    }
}
