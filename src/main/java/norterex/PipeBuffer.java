/*
 * Wraps a PipedInputStream so that each read first asks the owning filter pipe whether it was
 * cancelled and, if so, throws an InterruptedIOException instead of returning data.
 */
package norterex;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The reading end of a filter pipe; reading stops when the pipe is cancelled.
 */
final class PipeBuffer extends PipedInputStream {
    @NotNull private final FilterPipe owner;

    PipeBuffer(@NotNull FilterPipe owner, int size) {
        super(size);
        this.owner = owner;
    }

    @Override
    public synchronized int read() throws IOException {
        // The check runs only before a read starts, so a read already blocked waiting for data is
        // not ended by it.
        checkCancelled();
        return super.read();
    }

    @Override
    public synchronized int read(byte @NotNull [] buffer, int offset, int length) throws IOException {
        checkCancelled();
        return super.read(buffer, offset, length);
    }

    private void checkCancelled() throws IOException {
        if (owner.isCancelled()) {
            throw new InterruptedIOException("Filter cancelled");
        }
    }
}
