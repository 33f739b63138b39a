package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Passes a filter's output into its pipe; once the reader has gone, the rest is dropped and the pipe
 * counts as aborted.
 */
final class FilterStreamHandler extends OutputStream {
    @NotNull private final FilterPipe pipe;
    @NotNull private final PipedOutputStream out;

    FilterStreamHandler(@NotNull FilterPipe pipe, @NotNull PipedOutputStream out) {
        this.pipe = pipe;
        this.out = out;
    }

    @Override
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte @NotNull [] buffer, int offset, int length) {
        if (pipe.aborted) {
            return;
        }
        try {
            out.write(buffer, offset, length);
        } catch (IOException e) {
            pipe.aborted = true;
        }
    }

    @Override
    public void close() {
        CanonicalPaths.closeQuietly(out);
    }
}
