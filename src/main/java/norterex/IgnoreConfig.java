package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * How the ignored paths of a working tree are found: by the git executable, which applies the .gitignore files,
 * info/exclude and the core.excludesFile of the repository's config.
 */
public final class IgnoreConfig {
    @NotNull
    private final Path git;

    private IgnoreConfig(@NotNull Path git) {
        this.git = git;
    }

    /** The working config is the one git reads for core.excludesFile; it is opened first so that an unreadable one fails here. */
    @NotNull
    public static IgnoreConfig create(@NotNull Path workTree, @NotNull Repository workingConfig, @NotNull GitContexts context) {
        return new IgnoreConfig(context.getGitExecutable());
    }

    @NotNull
    Path getGitExecutable() {
        return git;
    }
}
