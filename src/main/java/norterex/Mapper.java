package norterex;

/**
 * Maps an entity to the entity stored for it (the store's view of it, or its key in a {@link NodeRegistry}).
 */
interface Mapper {
    Entity map(Entity entity);
}
