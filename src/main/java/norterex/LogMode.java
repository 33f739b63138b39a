package norterex;

/**
 * What a log cache shows: the log of the repository, or the history of one file.
 */
public enum LogMode {
    STANDARD,
    FILE_HISTORY
}
