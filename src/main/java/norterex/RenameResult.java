package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The renames found between two trees, by source and by target path.
 */
public final class RenameResult {
    private final Map<RelativePath, RenameEntry> byOldPath = new HashMap<>();
    private final Map<RelativePath, RenameEntry> byNewPath = new HashMap<>();

    void add(@NotNull RelativePath oldPath, @NotNull RelativePath newPath, @NotNull RenameEntry entry) {
        byOldPath.put(oldPath, entry);
        byNewPath.put(newPath, entry);
    }

    /** The rename from the path, as TreeWalker reads it. */
    @Nullable
    RenameInfo byOldPath(@NotNull RelativePath path) {
        final RenameEntry entry = findByOldPath(path);
        return entry != null ? new RenameInfo(entry) : null;
    }

    /** The rename to the path, as TreeWalker reads it. */
    @Nullable
    RenameInfo byNewPath(@NotNull RelativePath path) {
        final RenameEntry entry = findByNewPath(path);
        return entry != null ? new RenameInfo(entry) : null;
    }

    @Nullable
    public RenameEntry findByOldPath(@NotNull RelativePath path) {
        return byOldPath.get(path);
    }

    @Nullable
    public RenameEntry findByNewPath(@NotNull RelativePath path) {
        return byNewPath.get(path);
    }
}
