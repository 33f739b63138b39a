package norterex;

/**
 * The key of an entity in an {@link EntityStore}, made by {@link EntityKeys#of}.
 */
interface EntityKey {
}
