package norterex;

/**
 * What a path is in a tree or the index.
 */
public enum FileState {
    FILE,
    GITLINK,
    DIRECTORY
}
