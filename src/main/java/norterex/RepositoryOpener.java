package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Opens a folder as a repository: finds the working tree it belongs to. */
public final class RepositoryOpener {
    @NotNull
    private final Path root;

    private RepositoryOpener(@NotNull Path root) {
        this.root = root;
    }

    @NotNull
    public static RepositoryOpener open(@NotNull Path dir, @NotNull OpenOptions options) throws RepositoryOpenException {
        final Path root = Repository6.findValidWorkingTree(dir.toAbsolutePath().normalize(), FileSystemAccess.create(null, null));
        if (root == null) {
            throw new RepositoryOpenException(dir + " is not located in a repository.");
        }
        return new RepositoryOpener(root);
    }

    /** The working tree of the opened repository. */
    @NotNull
    public Path getRoot() {
        return root;
    }
}
