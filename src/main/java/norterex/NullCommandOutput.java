/*
 * Discards every log message, line and byte written to it; both read methods throw
 * UnsupportedOperationException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Drops the output of a command. */
final class NullCommandOutput implements CommandOutput {
    @Override
    public void log(@NotNull String message) {
    }

    @Override
    public void writeStdout(@NotNull String line) {
    }

    @Override
    public void writeStderr(@NotNull String line) {
    }

    @Override
    public void write(byte @NotNull [] bytes) {
    }

    /**
     * Nothing is kept, so there is nothing to read back.
     */
    @Override
    public @NotNull OutputChunk readChunk() {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }

    @Override
    public OutputChunk readChunkAt(long offset) {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }
}
