package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A path the file monitor reported as changed and how much below it may have changed. */
final class FileChange {
    @NotNull
    final RelativePath path;
    @NotNull
    final WatchScope scope;

    FileChange(@NotNull RelativePath path, @NotNull WatchScope scope) {
        this.path = path;
        this.scope = scope;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileChange other && path.equals(other.path) && scope == other.scope;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, scope);
    }

    @Override
    public String toString() {
        return path + " (" + scope + ")";
    }
}
