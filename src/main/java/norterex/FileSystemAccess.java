package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where git finds the files outside a repository: the user's home directory (global config, "~" in paths)
 * and the system config file.
 */
public final class FileSystemAccess {
    @NotNull private final Path baseDir;
    @Nullable private final Path systemConfig;

    private FileSystemAccess(@NotNull Path baseDir, @Nullable Path systemConfig) {
        this.baseDir = baseDir;
        this.systemConfig = systemConfig;
    }

    /** A context for the given home directory and system config file; null stands for the defaults. */
    @NotNull
    public static FileSystemAccess create(@Nullable Path baseDir, @Nullable Path systemConfig) {
        return new FileSystemAccess(baseDir != null ? baseDir : Path.of(System.getProperty("user.home")),
                                    systemConfig != null ? systemConfig : Path.of("/etc/gitconfig"));
    }

    @NotNull
    public Path getBaseDir() {
        return baseDir;
    }

    @Nullable
    public Path getSystemConfig() {
        return systemConfig;
    }
}
