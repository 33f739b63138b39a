package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A slot of the {@link DeltaBaseCache}, linked in least-recently-used order.
 */
final class DeltaBaseCacheEntry {
    final Object owner;
    final long offset;
    final DeltaBase base;
    @Nullable DeltaBaseCacheEntry previous;
    @Nullable DeltaBaseCacheEntry next;

    DeltaBaseCacheEntry(Object owner, long offset, DeltaBase base) {
        this.owner = owner;
        this.offset = offset;
        this.base = base;
    }
}
