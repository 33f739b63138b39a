/*
 * Maps the whole index file read-only and answers lookups from it. Subclasses fix the layout
 * through `idOffset`, `getOffset` and `getCrc`, and must call `readFanout` before any lookup.
 * `fanout[b]` counts the ids whose first byte is at most `b`, so a search only looks at one
 * first-byte bucket.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;

/**
 * A pack index (".idx"): object ids in sorted order with their pack offsets.
 */
abstract class PackIndex {
    @NotNull protected final ByteBuffer data;
    @NotNull protected final CommitLabels labels;
    protected final int idLength;
    protected final int[] fanout = new int[256];

    PackIndex(@NotNull Path indexFile, @NotNull CommitLabels labels) throws IOException {
        try (FileChannel channel = FileChannel.open(indexFile, StandardOpenOption.READ)) {
            // The mapping stays valid after the channel is closed by the try block.
            this.data = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        this.labels = labels;
        this.idLength = labels.getIdLength();
    }

    protected final void readFanout(int offset) throws IOException {
        for (int i = 0; i < 256; i++) {
            fanout[i] = data.getInt(offset + 4 * i);
            // The counts are cumulative, so they must never be negative or decrease.
            if (fanout[i] < 0 || i > 0 && fanout[i] < fanout[i - 1]) {
                throw new IndexFormatException("Invalid pack index fan-out table");
            }
        }
    }

    public final long getObjectCount() {
        // The last entry is the total id count, read as unsigned.
        return fanout[255] & 0xffffffffL;
    }

    /** The position of the id in the sorted table, or -(insertion point) - 1 if it is missing. */
    public final long findPosition(@NotNull CommitId id) throws IOException {
        int first = id.getByte(0);
        // The bucket is `fanout[first-1]` up to `fanout[first]-1`: with 40 and 43 there, only
        // positions 40 to 42 are searched.
        int low = first == 0 ? 0 : fanout[first - 1];
        int high = fanout[first] - 1;
        byte[] raw = new byte[idLength];
        id.copyRawTo(raw, 0);
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if `low + high` overflows.
            int middle = (low + high) >>> 1;
            int cmp = compareId(middle, raw);
            if (cmp < 0) {
                low = middle + 1;
            } else if (cmp > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        // A missing id that ends with `low` at 41 returns -42; callers recover the insertion point
        // as `-r - 1`.
        return -(low + 1);
    }

    /** The pack offset of the id, or -1 if the index does not hold it. */
    public final long findOffset(@NotNull CommitId id) throws IOException {
        long position = findPosition(id);
        return position < 0 ? -1 : getOffset(position);
    }

    @NotNull
    public final CommitId getObjectId(long position) {
        byte[] raw = new byte[idLength];
        data.get(idOffset((int) position), raw);
        return labels.fromBytes(raw);
    }

    private int compareId(int position, byte[] raw) {
        int offset = idOffset(position);
        for (int i = 0; i < raw.length; i++) {
            // The bytes are compared unsigned to match the table's sort order.
            int cmp = Integer.compare(data.get(offset + i) & 0xff, raw[i] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    public final byte @NotNull [] getPackChecksum() {
        byte[] checksum = new byte[idLength];
        // The file ends with two hashes, the pack checksum followed by the index's own, so the
        // first is read.
        data.get(data.capacity() - 2 * idLength, checksum);
        return checksum;
    }

    protected abstract int idOffset(int position);

    public abstract long getOffset(long position) throws IOException;

    /** The CRC-32 of the packed object data, or -1 if the index holds none. */
    public abstract long getCrc(long position);

    public void dispose() {
    }
}
