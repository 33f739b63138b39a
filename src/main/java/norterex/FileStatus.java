package norterex;

/**
 * File status (unclear, clean, modified).
 */
public enum FileStatus {

    unclear,
    clean,
    modified;

}
