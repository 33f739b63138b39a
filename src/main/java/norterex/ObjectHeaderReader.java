package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the size of a pack entry header; the type is in the first byte.
 */
final class ObjectHeaderReader {
    @NotNull private final PackFile pack;
    long size;

    ObjectHeaderReader(@NotNull PackFile pack) {
        this.pack = pack;
    }

    /** Reads the header whose first byte is {@code first}; returns the position after it. */
    long read(byte first, long position) throws IOException {
        long result = first & 0x0f;
        int shift = 4;
        int c = first;
        while ((c & 0x80) != 0) {
            c = pack.readByte(position++);
            result |= (long) (c & 0x7f) << shift;
            shift += 7;
        }
        size = result;
        return position;
    }
}
