/*
 * Reads a FileChannel backwards in chunks of up to 8192 bytes, collecting each line's bytes in
 * reverse until a newline, then reversing them and decoding them as UTF-8. position marks where
 * the unread part of the file ends, and bufferIndex marks the next byte to take from the current
 * chunk. readLine returns lines last first and returns null once the start of the file has been
 * consumed.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the lines of a file starting at its end, last line first.
 */
final class ReverseLineReader {
    @NotNull
    private final FileChannel channel;
    @NotNull
    private final ByteBuffer buffer = ByteBuffer.allocate(8192);
    /**
     * File offset of the first byte already buffered; it starts at the file size and falls to 0.
     */
    private long position;
    /**
     * A value of -1 means the current chunk is used up and the next byte needs a fresh read.
     */
    private int bufferIndex = -1;
    private boolean firstLine = true;
    private boolean finished;

    ReverseLineReader(@NotNull FileChannel channel) throws IOException {
        this.channel = channel;
        this.position = channel.size();
    }

    @Nullable
    final String readLine() throws IOException {
        if (this.finished) {
            return null;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while(true) {
                int value = this.readPreviousByte();
                if (value < 0) {
                    this.finished = true;
                    // The file's first line has no newline before it, so it is returned here.
                    // Example: for "a\nb\n" the calls return "b", then "a", then null.
                    return bytes.size() > 0 ? decodeReversed(bytes) : null;
                }

                if (value == 10) {
                    // a trailing newline at the end of the file does not start an empty line
                    if (this.firstLine && bytes.size() == 0) {
                        this.firstLine = false;
                    } else {
                        this.firstLine = false;
                        return decodeReversed(bytes);
                    }
                } else {
                    this.firstLine = false;
                    bytes.write(value);
                }
            }
        }
    }

    /**
     * This can be true when the remaining bytes make no line, as in a file holding only a newline;
     * readLine then returns null.
     */
    final boolean hasMoreLines() {
        return !this.finished && (this.bufferIndex >= 0 || this.position > 0L);
    }

    private int readPreviousByte() throws IOException {
        while(this.bufferIndex < 0) {
            if (this.position == 0L) {
                return -1;
            }

            // Example: with position at 10000, bytes 1808 to 9999 are read first, then the
            // remaining 1808 bytes from offset 0.
            int chunkSize = (int)Math.min((long)this.buffer.capacity(), this.position);
            long chunkStart = this.position - (long)chunkSize;
            this.buffer.clear();
            this.buffer.limit(chunkSize);

            int totalRead;
            int n;
            // The loop keeps reading until the chunk is full. A read of 0 bytes is an error so the
            // loop cannot spin, and -1 ends the loop early.
            for(totalRead = 0; this.buffer.hasRemaining() && (n = this.channel.read(this.buffer, chunkStart + (long)totalRead)) >= 0; totalRead += n) {
                if (n == 0) {
                    throw new IOException("Failed to read Agent output while scanning backwards.");
                }
            }

            // If nothing could be read, the file is treated as fully consumed.
            if (totalRead == 0) {
                this.position = 0L;
                return -1;
            }

            this.position = chunkStart;
            this.buffer.flip();
            this.bufferIndex = totalRead - 1;
        }

        // Masking with 255 gives 0 to 255, so -1 can only mean the start of the file.
        return this.buffer.get(this.bufferIndex--) & 255;
    }

    @NotNull
    private static String decodeReversed(@NotNull ByteArrayOutputStream bytes) throws CharacterCodingException {
        byte[] data = bytes.toByteArray();
        int left = 0;

        for(int right = data.length - 1; left < right; --right) {
            byte value = data[left];
            data[left] = data[right];
            data[right] = value;
            ++left;
        }

        // One trailing carriage return is dropped, so CRLF lines come back without it. The decoder
        // throws on malformed UTF-8 rather than replacing it.
        int length = data.length > 0 && data[data.length - 1] == 13 ? data.length - 1 : data.length;
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, 0, length)).toString();
    }
}
