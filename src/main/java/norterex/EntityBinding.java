package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where an entity goes in an {@link EntityStore}: its key and the two index keys it is found under.
 */
final class EntityBinding {
    @NotNull
    private final EntityKey key;
    final Object primaryIndex;
    final Object secondaryIndex;

    EntityBinding(@NotNull EntityKey key, Object primaryIndex, Object secondaryIndex) {
        this.key = key;
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
    }

    @NotNull
    EntityKey getKey() {
        return key;
    }
}
