package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a file lies: the root of its repository (null where the entry doesn't name it) and its path there. */
public final class FileLocation {
    @Nullable
    private final Path root;
    @NotNull
    private final RelativePath path;

    public FileLocation(@Nullable Path root, @NotNull RelativePath path) {
        this.root = root;
        this.path = path;
    }

    @Nullable
    public Path getRoot() {
        return root;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileLocation other && Objects.equals(root, other.root) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, path);
    }
}
