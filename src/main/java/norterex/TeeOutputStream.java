/*
 * Sends each write and flush to the wrapped stream first and then to the copy, so an exception
 * from the first stream keeps that write from the copy; closing closes both.
 */
package norterex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/** Writes everything to two streams. */
public final class TeeOutputStream extends FilterOutputStream {
    private final OutputStream copy;

    public TeeOutputStream(@NotNull OutputStream out, @NotNull OutputStream copy) {
        super(out);
        this.copy = copy;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        copy.write(b);
    }

    /**
     * Overridden so each stream gets the whole range in one call instead of FilterOutputStream's
     * byte-by-byte loop.
     */
    @Override
    public void write(byte @NotNull [] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        copy.write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
        copy.flush();
    }

    @Override
    public void close() throws IOException {
        // FilterOutputStream.close calls this class's flush, flushing both streams, before closing
        // out; the finally closes the copy even if that fails.
        try {
            super.close();
        } finally {
            copy.close();
        }
    }
}
