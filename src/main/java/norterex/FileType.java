/*
 * Maps a tree entry's mode to the kind of entry a change shows. Regular and executable files both
 * become FILE.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a changed tree entry.
 */
public enum FileType {
    FILE,
    SYMLINK,
    SUBMODULE,
    DIRECTORY,
    NONE;

    @NotNull
    public static FileType fromMode(@NotNull FileModeType mode) {
        switch (mode) {
            case REGULAR_FILE:
            case EXECUTABLE_FILE:
                return FILE;
            case SYMLINK:
                return SYMLINK;
            case GITLINK:
                return SUBMODULE;
            case TREE:
                return DIRECTORY;
            // Any mode without its own case gives NONE instead of failing.
            default:
                return NONE;
        }
    }
}
