/*
 * Forwards every CommandOutput call unchanged to the output it wraps and returns the delegate's
 * results as they are. A subclass overrides just the calls it watches and calls super to keep the
 * output flowing.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A command output that passes everything on to another one; subclasses look at what passes. */
public abstract class DelegatingCommandOutput implements CommandOutput {
    /**
     * The output that receives every call; it is set once and never replaced.
     */
    @NotNull
    private final CommandOutput delegate;

    protected DelegatingCommandOutput(@NotNull CommandOutput delegate) {
        this.delegate = delegate;
    }

    @Override
    public void log(@NotNull String message) {
        delegate.log(message);
    }

    @Override
    public void writeStdout(@NotNull String line) {
        delegate.writeStdout(line);
    }

    @Override
    public void writeStderr(@NotNull String line) {
        delegate.writeStderr(line);
    }

    @Override
    public void write(byte @NotNull [] bytes) {
        delegate.write(bytes);
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @NotNull
    @Override
    public OutputChunk readChunk() throws IOException {
        return delegate.readChunk();
    }

    @Nullable
    @Override
    public OutputChunk readChunkAt(long offset) throws IOException {
        // Null comes back whenever the delegate has nothing at the offset and returns null.
        return delegate.readChunkAt(offset);
    }
}
