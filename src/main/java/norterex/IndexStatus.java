package norterex;

import org.jetbrains.annotations.NotNull;

/** How a file's index entry stands to HEAD (git status' first letter). */
enum IndexStatus {
    UNCHANGED, MODIFIED, TYPE_CHANGED, ADDED, DELETED, RENAMED, COPIED, UNMERGED;

    @NotNull
    static IndexStatus of(char code) {
        return switch (code) {
            case 'M' -> MODIFIED;
            case 'T' -> TYPE_CHANGED;
            case 'A' -> ADDED;
            case 'D' -> DELETED;
            case 'R' -> RENAMED;
            case 'C' -> COPIED;
            case 'U' -> UNMERGED;
            default -> UNCHANGED;
        };
    }
}
