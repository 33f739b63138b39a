package norterex;

/** Which refs a fetch brings besides the branches: all tags of the remote, or only the tags git follows by default. */
public enum FetchScope {
    ALL,
    DEFAULT
}
