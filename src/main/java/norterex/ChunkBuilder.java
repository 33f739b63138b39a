package norterex;

import org.jetbrains.annotations.NotNull;

/** Collects sizes (characters of lines, lines of runs) as an alignment grows, with their count and total. */
final class ChunkBuilder {
    private int[] sizes = new int[8];
    private int count;
    private long total;

    void add(int size) {
        if (count == sizes.length) {
            sizes = java.util.Arrays.copyOf(sizes, count * 2);
        }
        sizes[count++] = size;
        total += size;
    }

    int count() {
        return count;
    }

    long total() {
        return total;
    }

    /** The largest size collected, 0 when none. */
    int max() {
        int max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, sizes[i]);
        }
        return max;
    }

    @NotNull
    @Override
    public String toString() {
        return count + " sizes, total " + total;
    }
}
