/*
 * Collects ints into an array that doubles when full and returns a copy trimmed to the count
 * added.
 */
package norterex;

import java.util.Arrays;

/** Collects token offsets. */
final class OffsetBuilder {
    private int[] offsets;
    private int size;

    OffsetBuilder(int capacity) {
        // A capacity of at least 1 keeps doubling from staying at zero.
        offsets = new int[Math.max(capacity, 1)];
    }

    void add(int offset) {
        if (size == offsets.length) {
            offsets = Arrays.copyOf(offsets, size * 2);
        }
        offsets[size++] = offset;
    }

    int[] build() {
        // Returns a copy, so later adds do not change arrays already built.
        return Arrays.copyOf(offsets, size);
    }
}
