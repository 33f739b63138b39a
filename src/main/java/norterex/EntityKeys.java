package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the keys of an {@link EntityStore}: an identifier together with the action the entity was stored for.
 */
final class EntityKeys {
    private EntityKeys() {
    }

    @NotNull
    static EntityKey of(@NotNull Identifier id, @NotNull String action) {
        return new Key(id, action);
    }

    private record Key(Identifier id, String action) implements EntityKey {
    }
}
