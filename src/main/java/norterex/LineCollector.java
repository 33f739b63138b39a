/*
 * Collects each stdout line of a command, stripped of leading and trailing white space, into the
 * list the caller passes in and keeps reading. Log messages, stderr lines and raw bytes are
 * dropped, and reading output back throws.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Keeps git's output lines. */
final class LineCollector implements CommandOutput {
    @NotNull
    private final List<String> lines;

    LineCollector(@NotNull List<String> lines) {
        this.lines = lines;
    }

    @Override
    public void log(@NotNull String message) {
    }

    @Override
    public void writeStdout(@NotNull String line) {
        // strip also removes a line's own leading indentation.
        lines.add(line.strip());
    }

    @Override
    public void writeStderr(@NotNull String line) {
    }

    @Override
    public void write(byte @NotNull [] bytes) {
    }

    @NotNull
    @Override
    public OutputChunk readChunk() {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }

    @Override
    public OutputChunk readChunkAt(long offset) {
        throw new UnsupportedOperationException("Command output is written, not read.");
    }
}
