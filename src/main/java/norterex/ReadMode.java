package norterex;

/**
 * How an object is read: the largest content kept in memory, larger ones are streamed.
 */
public enum ReadMode {
    DEFAULT(16 << 20);

    private final int maxHeapSize;

    ReadMode(int maxHeapSize) {
        this.maxHeapSize = maxHeapSize;
    }

    public int getMaxHeapSize() {
        return maxHeapSize;
    }
}
