package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository of the user's repository list: its working tree and the name shown for it.
 */
public final class Repository5 {
    @NotNull private final Path path;
    @NotNull private final String name;

    public Repository5(@NotNull Path path, @NotNull String name) {
        this.path = path;
        this.name = name;
    }

    @NotNull
    public Path getPath() {
        return path;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Repository5 other && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
