package norterex;

/**
 * Commit order of the log graph: as walked (by commit time), first parents before merged
 * parents, or merged parents before first parents.
 */
public enum SortMode {
    NATURAL,
    FIRST_PARENTS_FIRST,
    MERGE_PARENTS_FIRST
}
