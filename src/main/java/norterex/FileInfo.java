package norterex;

/** What was known of a working tree file when a conflict solver side was loaded from it. */
public final class FileInfo {
}
