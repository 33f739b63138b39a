package norterex;

/** The review state of a pull request as the branch list shows it. */
public enum ReviewState {
    /** A review was requested from the user. */
    requested,
    /** Reviewers are at work. */
    pending,
    approved,
    requestForChanges
}
