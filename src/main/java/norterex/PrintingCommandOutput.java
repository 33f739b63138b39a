/*
 * Implements CommandOutput for writing only: messages and stdout lines are logged at info and
 * stderr lines at warn, while raw bytes are decoded as UTF-8 and logged line by line. Reading a
 * chunk always throws.
 */
package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Logs the output of a command. */
final class PrintingCommandOutput implements CommandOutput {
    @Override
    public void log(@NotNull String message) {
        LOG.info(message);
    }

    @Override
    public void writeStdout(@NotNull String line) {
        LOG.info(line);
    }

    @Override
    public void writeStderr(@NotNull String line) {
        LOG.warn(line);
    }

    @Override
    public void write(byte @NotNull [] bytes) {
        // The bytes "a\nb" become two info entries, "a" and "b".
        new String(bytes, StandardCharsets.UTF_8).lines().forEach(LOG::info);
    }

    @Override
    public @NotNull OutputChunk readChunk() {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }

    @Override
    public OutputChunk readChunkAt(long offset) {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }
}
