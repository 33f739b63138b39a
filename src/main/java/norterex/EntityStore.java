/*
 * Immutable store of entities by EntityKey, with a key set and a separate index map; each change
 * builds a new store. Every entity stored or carried over is passed through the caller's Mapper.
 * restrictTo keeps only the entries whose key is in the given set and maps all index values;
 * transform does the same using the store's own key set. Lookups map the found entity before
 * returning it.
 */
package norterex;

import io.vavr.collection.HashMap;
import io.vavr.collection.HashSet;
import io.vavr.collection.Map;
import io.vavr.collection.Set;

import org.jetbrains.annotations.Nullable;

final class EntityStore {
    private final Map entitiesByKey;
    private final Set keys;
    final Map index;

    // Init
    EntityStore() {
        this(HashMap.empty(), HashSet.empty(), HashMap.empty());
    }

    private EntityStore(Map entitiesByKey, Set keys, Map index) {
        this.entitiesByKey = entitiesByKey;
        this.keys = keys;
        this.index = index;
    }

    @Nullable
    private Entity lookup(Mapper mapper, EntityKey entityKey) {
        // A missing key gives null, and mapper.map is skipped in that case.
        Entity e = (Entity) entitiesByKey.get(entityKey).getOrNull();
        return e == null ? null : mapper.map(e);
    }

    private Entity findOrThrow(Mapper mapper, Identifier id, String action) {
        Entity e = lookup(mapper, EntityKeys.of(id, action));
        // The key is built from the id together with the action, so the same id under another
        // action is a different entry.
        return Check.requirePresent(e, "Entity not found in store", false);
    }

    private EntityStore restrictTo(Mapper mapper, Set newKeys) {
        // Only entity entries are filtered by newKeys. The index keeps all of its entries and just
        // has their values mapped.
        return new EntityStore(entitiesByKey.filterKeys(newKeys::contains).mapValues(e -> mapper.map((Entity) e)),
                newKeys,
                index.mapValues(e -> mapper.map((Entity) e)));
    }

    final EntityStore transform(Mapper mapper) {
        return restrictTo(mapper, keys);
    }

    final Set getKeys() {
        // Keys are read from the entity map itself, not from the keys field.
        return entitiesByKey.keySet();
    }

    final Set getValues() {
        return entitiesByKey.values().toSet();
    }

    private EntityStore withEntity(Mapper mapper, EntityBinding binding, Entity entity) {
        EntityKey key = binding.getKey();
        // mapper.map is called three times on the same entity, once for each slot the entity
        // fills.
        return new EntityStore(
                entitiesByKey.put(key, mapper.map(entity)),
                keys.add(key),
                index.put(binding.primaryIndex, mapper.map(entity))
                        .put(binding.secondaryIndex, mapper.map(entity)));
    }
}
