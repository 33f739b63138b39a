package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The mode of a tree entry, as git stores it (octal).
 */
public enum FileModeType {
    MISSING(0),
    TREE(0040000),
    REGULAR_FILE(0100644),
    EXECUTABLE_FILE(0100755),
    SYMLINK(0120000),
    GITLINK(0160000);

    private final int bits;

    FileModeType(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    /** Whether the mode is a regular or executable file. */
    public static boolean isFileType(@NotNull FileModeType mode) {
        return mode == REGULAR_FILE || mode == EXECUTABLE_FILE;
    }

    /** The mode for the given bits; like git, any other regular file mode counts as 100644. */
    @NotNull
    public static FileModeType fromBits(int bits) {
        switch (bits & 0170000) {
            case 0040000:
                return TREE;
            case 0120000:
                return SYMLINK;
            case 0160000:
                return GITLINK;
            case 0100000:
                return (bits & 0111) != 0 ? EXECUTABLE_FILE : REGULAR_FILE;
            default:
                return MISSING;
        }
    }
}
