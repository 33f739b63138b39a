/*
 * Reads a version 1 pack index on top of PackIndex: a 1024-byte fan-out table, then one entry per
 * object made of a 4-byte offset and an id of idLength bytes.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A version 1 pack index: fan-out, then entries of 4-byte offset and id; no CRC-32s.
 */
final class FallbackPackIndex extends PackIndex {
    FallbackPackIndex(@NotNull Path indexFile, @NotNull CommitLabels labels) throws IOException {
        super(indexFile, labels);
        if (data.capacity() < 1024) {
            throw new IndexFormatException("Invalid pack index " + indexFile);
        }
        readFanout(0);
    }

    @Override
    protected int idOffset(int position) {
        // Entry p starts at 1024 + p * (4 + idLength), and its id follows the offset: with 20-byte
        // ids, position 2 gives 1024 + 48 + 4 = 1076.
        return 1024 + position * (4 + idLength) + 4;
    }

    @Override
    public long getOffset(long position) {
        // The mask reads the 4 bytes as unsigned, so offsets up to 2^32 - 1 stay positive.
        return data.getInt(1024 + (int) position * (4 + idLength)) & 0xffffffffL;
    }

    @Override
    public long getCrc(long position) {
        return -1;
    }
}
