package norterex;

/**
 * Access state of a commit or ref in the log.
 */
public enum BranchStatus {
    DEFAULT,
    ACTIVE,
    NONE
}
