package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A file of a blame: its path in a repository (the file blamed, or the one a line came from). */
public final class BlameFile implements FileEntry {
    @NotNull
    private final FileLocation location;

    public BlameFile(@NotNull Path root, @NotNull RelativePath path) {
        this.location = new FileLocation(root, path);
    }

    @NotNull
    @Override
    public RelativePath getPath() {
        return location.getPath();
    }

    @NotNull
    @Override
    public FileLocation getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlameFile other && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location.getPath().getPath();
    }
}
