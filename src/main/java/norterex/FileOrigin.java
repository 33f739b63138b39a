/*
 * Holds the source path of a renamed or copied file and which of the two happened.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a renamed or copied file came from. */
public final class FileOrigin {
    @NotNull
    private final RelativePath path;
    /**
     * True for a copy, false for a rename.
     */
    private final boolean copy;

    public FileOrigin(@NotNull RelativePath path, boolean copy) {
        this.path = path;
        this.copy = copy;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }

    public boolean isCopy() {
        return copy;
    }
}
