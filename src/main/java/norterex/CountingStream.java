/*
 * Wraps a stream and keeps a running total of the bytes its reads return; end of stream and errors
 * come from the wrapped stream unchanged.
 */
package norterex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/** Counts the bytes read through it. */
public class CountingStream extends FilterInputStream {
    private long count;

    public CountingStream(@NotNull InputStream in) {
        super(in);
    }

    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A negative result marks end of stream and adds nothing.
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte @NotNull [] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // FilterInputStream's read(byte[]) goes through this method, so it is counted too; -1 and
        // 0 leave the total unchanged.
        if (n > 0) {
            count += n;
        }
        return n;
    }
}
