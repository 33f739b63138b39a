package norterex;

/**
 * The operation in progress in a working tree.
 */
public enum RebaseStateType {
    REBASING_REBASING,
    REBASING_INTERACTIVE,
    REBASING_MERGE,
    MERGING,
    BISECTING,
    CHERRY_PICKING,
    CHERRY_PICKING_COMMITTED,
    REVERTING,
    REVERTING_COMMITTED
}
