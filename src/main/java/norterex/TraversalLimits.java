package norterex;

/**
 * How far a {@link ChangeTracker}'s walk goes.
 */
interface TraversalLimits {
    /** Whether the walk goes on below the node just visited. */
    boolean shouldDescend();
}
