/*
 * Reads a version 2 pack index from the buffer the base class loads. The constructor checks the
 * magic and version and reads the fan-out table, whose last entry is the object count. The
 * overrides then find ids, CRCs and offsets by position in the fixed layout.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A version 2 pack index: magic, version, fan-out, ids, CRC-32s, 4-byte offsets, 8-byte offsets.
 */
final class PrimaryPackIndex extends PackIndex {
    private static final int MAGIC = 0xff744f63;
    private final int count;

    PrimaryPackIndex(@NotNull Path indexFile, @NotNull CommitLabels labels) throws IOException {
        super(indexFile, labels);
        // The 8 header bytes plus a 256-entry fan-out of 4-byte counts (1024 bytes) make the
        // smallest valid size.
        if (data.capacity() < 8 + 1024 || data.getInt(0) != MAGIC) {
            throw new IndexFormatException("Not a version 2 pack index: " + indexFile);
        }
        int version = data.getInt(4);
        if (version != 2) {
            throw new IndexFormatException("Unsupported pack index version " + version + ": " + indexFile);
        }
        readFanout(8);
        this.count = fanout[255];
    }

    @Override
    protected int idOffset(int position) {
        return 8 + 1024 + position * idLength;
    }

    @Override
    public long getOffset(long position) throws IOException {
        // Offsets follow the ids and the CRC table; with an idLength of 20 and 10 objects, they
        // start at 8 + 1024 + 10 * 24 = 1272.
        int base = 8 + 1024 + count * (idLength + 4);
        int offset = data.getInt(base + 4 * (int) position);
        if (offset >= 0) {
            return offset;
        }
        // the high bit marks an index into the table of 8-byte offsets
        int large = offset & 0x7fffffff;
        return data.getLong(base + 4 * count + 8 * large);
    }

    @Override
    public long getCrc(long position) {
        return data.getInt(8 + 1024 + count * idLength + 4 * (int) position) & 0xffffffffL;
    }
}
