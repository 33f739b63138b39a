package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Status of a file between two trees (or a tree and the working tree).
 */
public enum FileStatus {

    UNCHANGED("Unchanged"),
    ADDED("Added"),
    REMOVED("Removed"),
    MODIFIED("Modified"),
    TYPE_CHANGED("Type-changed"),
    COPIED("Copied"),
    RENAMED("Renamed"),
    RENAMED_MODIFIED("Renamed and modified"),
    UNMERGED("Unmerged");

    @NotNull private final String displayName;

    FileStatus(@NotNull String displayName) {
        this.displayName = displayName;
    }

    /** The status as the file lists name it, e.g. "Modified". */
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    /** The place of the status when files are sorted by status. */
    public int getOrder() {
        return ordinal();
    }
}
