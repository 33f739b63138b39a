package norterex;

/**
 * The stage of an index entry: 0 for a merged file, 1-3 for the sides of a conflict.
 */
public enum IndexStage {
    NORMAL,
    BASE,
    OURS,
    THEIRS
}
