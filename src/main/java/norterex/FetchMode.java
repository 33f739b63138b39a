package norterex;

/** What a fetch asks the remote for. */
public enum FetchMode {
    /** The branches, as the remote's configured refspecs name them. */
    BRANCHES
}
