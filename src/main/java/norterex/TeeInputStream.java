/*
 * Reads pass through to the wrapped stream, and the bytes each read returns are written to the
 * copy, so the copy holds exactly what the reader consumed; closing closes both streams.
 */
package norterex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/** Copies every byte read from the stream to a second stream. */
public final class TeeInputStream extends FilterInputStream {
    private final OutputStream copy;

    public TeeInputStream(@NotNull InputStream in, @NotNull OutputStream copy) {
        super(in);
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        // A result of -1 marks the end of the stream, so only real bytes (0 to 255) reach the
        // copy.
        int b = super.read();
        if (b >= 0) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte @NotNull [] buffer, int offset, int length) throws IOException {
        // The result is -1 at the end or 0 for a zero length; only the count actually filled,
        // starting at offset, is copied.
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            copy.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // The finally closes the copy even when closing the wrapped stream throws.
        try {
            super.close();
        } finally {
            copy.close();
        }
    }
}
