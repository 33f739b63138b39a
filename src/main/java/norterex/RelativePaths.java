package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RelativePaths {
    private RelativePaths() {
    }

    /** The absolute path relative to the root, or null if it doesn't lie below the root. */
    @Nullable
    public static RelativePath relativize(@NotNull Path root, @NotNull Path path) {
        final Path normalized = path.normalize();
        if (!normalized.startsWith(root)) {
            return null;
        }
        return RelativePath.of(root.relativize(normalized).toString().replace(root.getFileSystem().getSeparator(), "/"));
    }
}
