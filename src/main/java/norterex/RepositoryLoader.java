package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns a path given to the program into a known repository. */
public final class RepositoryLoader {
    private RepositoryLoader() {
    }

    /**
     * The repository whose working tree is at the path, added to the known repositories if it wasn't; null if the
     * path holds no repository.
     */
    @Nullable
    public static Repository5 load(@NotNull Path path, @NotNull RepoMap repositories) {
        final Path dir = path.toAbsolutePath().normalize();
        if (!Files.exists(dir.resolve(".git"))) {
            return null;
        }
        final Path name = dir.getFileName();
        return repositories.add(new Repository5(dir, name != null ? name.toString() : dir.toString()));
    }
}
