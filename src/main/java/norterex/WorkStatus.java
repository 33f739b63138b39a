package norterex;

import org.jetbrains.annotations.NotNull;

/** How a work-tree file stands to its index entry (git status' second letter). */
enum WorkStatus {
    CLEAN, MODIFIED, TYPE_CHANGED, DELETED, UNMERGED, UNTRACKED, IGNORED;

    @NotNull
    static WorkStatus of(char code) {
        return switch (code) {
            case 'M' -> MODIFIED;
            case 'T' -> TYPE_CHANGED;
            case 'D' -> DELETED;
            case 'U' -> UNMERGED;
            case '?' -> UNTRACKED;
            case '!' -> IGNORED;
            default -> CLEAN;
        };
    }
}
