package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The work tree a client environment is opened for. */
public final class RepositoryLocation {
    private final @NotNull Path path;

    public RepositoryLocation(@NotNull Path path) {
        this.path = path;
    }

    public @NotNull Path getPath() {
        return path;
    }
}
