package norterex;

/** How a finished Git-Flow branch goes into its base: merged, rebased onto it first, or squashed into one commit. */
public enum MergeStrategy {
    MERGE,
    REBASE,
    SQUASH
}
