package norterex;

/**
 * What a path is in a tree or the index.
 */
public enum FileState {
    FILE,
    GITLINK,
    DIRECTORY;

    /** What Open opens with the system's program: a file, */
    public static final FileState OPENABLE = FILE;
    /** and a folder (in the file manager). */
    public static final java.util.Set<FileState> OPENABLE_STATES = java.util.EnumSet.of(DIRECTORY);
}
