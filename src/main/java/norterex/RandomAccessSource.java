/*
 * Reads bytes at given offsets from a file opened for reading at construction, whose length is
 * taken once then. Single-byte reads go through an 8192-byte window that is refilled at the
 * requested position whenever that position falls outside it. The other reads go straight to the
 * channel and loop until the target is full. Subclasses build content errors that name the file
 * with createError, and dispose closes the channel.
 */
package norterex;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;

/**
 * Positional reads from a file, with a small window for byte-wise reads.
 */
abstract class RandomAccessSource {
    private static final int WINDOW_SIZE = 8192;

    @NotNull private final Path file;
    private FileChannel channel;
    /**
     * Fixed at open, so readByte's bounds don't see later growth of the file.
     */
    private final long length;
    private final byte[] window = new byte[WINDOW_SIZE];
    /**
     * Starts at -1 with windowLength 0, an empty range, so the first readByte always loads.
     */
    private long windowStart = -1;
    private int windowLength;

    RandomAccessSource(@NotNull Path file) throws IOException {
        this.file = file;
        this.channel = FileChannel.open(file, StandardOpenOption.READ);
        this.length = channel.size();
    }

    public final long getLength() {
        return length;
    }

    public final byte readByte(long position) throws IOException {
        if (position < windowStart || position >= windowStart + windowLength) {
            // Example: with length 10000, position 9000 loads 1000 bytes, not 8192; at or past the
            // end the count is zero or less.
            windowLength = (int) Math.min(WINDOW_SIZE, length - position);
            if (windowLength <= 0) {
                // Marks the window empty so that a later read reloads instead of using stale
                // bytes.
                windowStart = -1;
                throw new EOFException("Read beyond the end of " + file);
            }
            windowStart = position;
            read(position, window, 0, windowLength);
        }
        return window[(int) (position - windowStart)];
    }

    public final int readInt(long position) throws IOException {
        byte[] bytes = readBytes(position, 4);
        // Big-endian: bytes 01 02 03 04 give 0x01020304; the masks stop negative bytes from
        // sign-extending.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public final byte @NotNull [] readBytes(long position, int count) throws IOException {
        byte[] bytes = new byte[count];
        read(position, bytes, 0, count);
        return bytes;
    }

    public final void readFully(long position, byte @NotNull [] target) throws IOException {
        read(position, target, 0, target.length);
    }

    /** Reads exactly {@code count} bytes. */
    public final void read(long position, byte @NotNull [] target, int offset, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(target, offset, count);
        while (buffer.hasRemaining()) {
            // A positional read may return fewer bytes than asked for, so each pass continues at
            // position plus the bytes already read (buffer.position() less offset).
            int read = channel.read(buffer, position + buffer.position() - offset);
            if (read < 0) {
                throw new EOFException("Read beyond the end of " + file);
            }
        }
    }

    @NotNull
    protected final IOException createError(@NotNull String message) {
        return new IOException(message + " in " + file);
    }

    public void dispose() {
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        channel = null;
    }
}
