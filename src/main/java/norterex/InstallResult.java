package norterex;

/** What an update did to the log graph's rows (a new graph installed, the rows updated in place, or nothing). */
public enum InstallResult {
    unchanged,
    updated,
    installed
}
