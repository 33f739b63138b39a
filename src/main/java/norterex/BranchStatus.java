package norterex;

/**
 * Access state of a commit or ref in the log.
 */
public enum BranchStatus {
    DEFAULT,
    ACTIVE,
    NONE;

    /** Whether the state isn't known (yet). */
    public boolean isUnknown() {
        return this == NONE;
    }
}
