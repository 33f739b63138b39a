/*
 * A fixed value for one tree entry: its path, its mode and an object id that may be absent.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a tree: its path, object id and mode.
 */
public final class TreeEntry {
    @NotNull private final RelativePath path;
    /**
     * May be null, unlike path and mode.
     */
    @Nullable private final CommitId id;
    @NotNull private final FileModeType mode;

    public TreeEntry(@NotNull RelativePath path, @Nullable CommitId id, @NotNull FileModeType mode) {
        this.path = path;
        this.id = id;
        this.mode = mode;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Nullable
    public CommitId getId() {
        return id;
    }

    @NotNull
    public FileModeType getMode() {
        return mode;
    }

    @Override
    public String toString() {
        // Prints as "path mode id", so a missing id shows as "null".
        return path + " " + mode + " " + id;
    }
}
