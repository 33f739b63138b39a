package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The working tree of a submodule, as a repository that views read from. */
public final class WorkPath implements ObjectReader {
    @NotNull
    private final Path path;

    public WorkPath(@NotNull Path path) {
        this.path = path;
    }

    @Override
    @NotNull
    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
