/*
 * Holds one block of weighted items with a running total of their effective sizes, kept up to date
 * by addItem.
 */
package norterex;

import java.util.ArrayList;

final class Bucket {
    final ArrayList items = new ArrayList();
    /** will exclude ignored items */
    long totalWeight;

    final void addItem(WeightedItem entry) {
        items.add(entry);
        totalWeight += entry.effectiveSize();
    }
}
