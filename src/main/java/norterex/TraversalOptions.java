package norterex;

/**
 * The options a {@link ChangeTracker} hands to its node states and to its result (they pass them on; no member is read).
 */
interface TraversalOptions {
}
