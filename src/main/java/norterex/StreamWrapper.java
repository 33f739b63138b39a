/*
 * Wraps a ContentReader so every stream it hands out reads CRLF as LF; size reads the whole
 * converted content once to count it, and read passes the converted stream to the caller's
 * consumer.
 */
package norterex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Content with its line endings converted as git stores text: each CRLF becomes LF. */
final class StreamWrapper implements ContentReader {
    @NotNull
    private final ContentReader reader;

    StreamWrapper(@NotNull ContentReader reader) {
        this.reader = reader;
    }

    /** The converted length (the content is read once for it). */
    @Override
    public long size() throws RepositoryException {
        // Counting through wrap makes the length the converted one: "a\r\nb" counts 3, not 4.
        final Object size = reader.read(StreamFunctions.wrap(stream -> {
            long count = 0;
            final InputStream in = wrap(stream);
            final byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                count += read;
            }
            return count;
        }));
        // A null result from the reader is taken as length 0.
        return size != null ? (Long) size : 0L;
    }

    @Nullable
    @Override
    public Object read(@NotNull StreamConsumer consumer) throws RepositoryException {
        return reader.read(stream -> consumer.consume(wrap(stream)));
    }

    /** The stream with each CRLF read as LF. */
    @NotNull
    static InputStream wrap(@NotNull InputStream in) {
        // One byte of pushback lets the byte after a lone CR be read next.
        final PushbackInputStream source = new PushbackInputStream(in, 1);
        return new FilterInputStream(source) {
            @Override
            public int read() throws IOException {
                final int c = source.read();
                // CR then LF yields one LF; CR then another byte yields CR and pushes that byte
                // back; CR at the end stays CR.
                if (c == '\r') {
                    final int next = source.read();
                    if (next == '\n') {
                        return '\n';
                    }
                    if (next >= 0) {
                        source.unread(next);
                    }
                }
                return c;
            }

            @Override
            public int read(byte @NotNull [] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int count = 0;
                while (count < len) {
                    final int c = read();
                    if (c < 0) {
                        // Returns -1 only when no byte was read, so at end of stream any bytes
                        // already read are returned first.
                        return count == 0 ? -1 : count;
                    }
                    b[off + count++] = (byte) c;
                    // Stopping once no more bytes are available avoids blocking for input while
                    // some bytes are ready to return.
                    if (source.available() == 0) {
                        break;
                    }
                }
                return count;
            }
        };
    }
}
