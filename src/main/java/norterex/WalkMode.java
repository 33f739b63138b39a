package norterex;

/**
 * How a {@link CommitWalk} goes through the commits (TreeWalks walks them in the default order: each commit before its
 * parents).
 */
enum WalkMode {
    DEFAULT
}
