package norterex;

/** What a commit label of a selection refers to. */
public enum RefKinds {
    /** The working tree. */
    wt
}
