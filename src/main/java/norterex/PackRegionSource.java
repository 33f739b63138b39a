/*
 * Opens a decompressing stream over pack data starting at a fixed position. An anonymous stream
 * reads raw bytes from the pack through its own advancing cursor, and an InflaterInputStream with
 * its own Inflater and an 8192-byte buffer inflates them. Each openStream call starts a new cursor
 * at the position, so the streams it opens are independent.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Streams a large undeltified object straight from its pack data.
 */
final class PackRegionSource implements ObjectStreamSource {
    @NotNull private final PackFile pack;
    private final long position;

    PackRegionSource(@NotNull PackFile pack, long position) {
        this.pack = pack;
        this.position = position;
    }

    @Override
    public InputStream openStream() {
        return new InflaterInputStream(new InputStream() {
            private long current = position;

            @Override
            public int read() throws IOException {
                return current < pack.getLength() ? pack.readByte(current++) & 0xff : -1;
            }

            @Override
            public int read(byte @NotNull [] target, int offset, int length) throws IOException {
                // Caps the read at the bytes left before the pack's end: asking for 8192 with 100
                // left reads 100, and at the end the count is zero or below, so -1 marks end of
                // stream.
                int count = (int) Math.min(length, pack.getLength() - current);
                if (count <= 0) {
                    return -1;
                }
                pack.read(current, target, offset, count);
                current += count;
                return count;
            }
        }, new java.util.zip.Inflater(), 8192) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // The Inflater is passed in rather than made by InflaterInputStream, so the
                    // superclass close does not end it; ending it here in finally frees its native
                    // memory even when close throws.
                    inf.end();
                }
            }
        };
    }
}
