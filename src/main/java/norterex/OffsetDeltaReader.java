package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the base offset of an ofs-delta entry (relative to the entry's own position).
 */
final class OffsetDeltaReader {
    @NotNull private final PackFile pack;
    long offset;

    OffsetDeltaReader(@NotNull PackFile pack) {
        this.pack = pack;
    }

    /** Reads the offset at the given position; returns the position after it. */
    long read(long position) throws IOException {
        int c = pack.readByte(position++);
        long result = c & 0x7f;
        while ((c & 0x80) != 0) {
            c = pack.readByte(position++);
            result = (result + 1) << 7 | (c & 0x7f);
        }
        offset = result;
        return position;
    }
}
