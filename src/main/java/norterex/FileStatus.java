package norterex;

/**
 * Status of a file between two trees (or a tree and the working tree).
 */
public enum FileStatus {

    UNCHANGED,
    ADDED,
    REMOVED,
    MODIFIED,
    TYPE_CHANGED,
    COPIED,
    RENAMED,
    RENAMED_MODIFIED,
    UNMERGED;

}
