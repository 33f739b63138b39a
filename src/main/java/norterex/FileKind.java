package norterex;

/** What a path in the file system is. */
public enum FileKind {
    FILE,
    DIR,
    SYMLINK
}
