/*
 * An InputStream over a ByteBuffer that consumes it: each read advances the buffer's position, so
 * reading starts at the current position and stops at the limit.
 */
package norterex;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the remaining bytes of a buffer.
 */
final class ByteBufferInputStream extends InputStream {
    @NotNull private final ByteBuffer buffer;

    ByteBufferInputStream(@NotNull ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masks the signed byte into 0..255, so a byte 0xFF is not taken for -1, the end of
        // stream.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte @NotNull [] target, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int count = Math.min(length, buffer.remaining());
        buffer.get(target, offset, count);
        return count;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
