/*
 * Immutable item with a size, tags and an ignored flag; effectiveSize counts ignored items as
 * zero, so they add nothing to a Bucket's totalWeight.
 */
package norterex;

import io.vavr.collection.Set;

final class WeightedItem {
    final int size;
    final Set tags;
    final boolean ignored;

    WeightedItem(int size, boolean ignored, Set tags) {
        this.size = size;
        this.ignored = ignored;
        this.tags = tags;
    }

    final int effectiveSize() {
        return ignored ? 0 : size;
    }
}
