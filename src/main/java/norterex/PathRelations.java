package norterex;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Relations between file system paths.
 */
public final class PathRelations {
    private PathRelations() {
    }

    /** The path of {@code path} below {@code root}, or null if it does not lie below it. */
    @Nullable
    public static RelativePath getRelativePath(@NotNull Path root, @NotNull Path path) {
        if (!path.startsWith(root)) {
            return null;
        }
        return RelativePath.of(root.relativize(path).toString().replace(File.separatorChar, '/'));
    }

    /** The folder holding {@code path}; the root for a top-level path and for the root itself. */
    @NotNull
    public static RelativePath parentOf(@NotNull RelativePath path) {
        RelativePath parent = path.getParent();
        return parent != null ? parent : RelativePath.ROOT;
    }

    /** {@code path} and each folder above it, nearest first; the root itself is left out. */
    @NotNull
    public static java.util.List<RelativePath> ancestorsOf(@NotNull RelativePath path) {
        final java.util.List<RelativePath> result = new java.util.ArrayList<>();
        for (RelativePath p = path; p != null && !p.isRoot(); p = p.getParent()) {
            result.add(p);
        }
        return result;
    }
}
