/*
 * Wraps another command output and passes every call to it unchanged, except stderr lines and raw
 * bytes. Each stderr line is split on carriage returns, and its non-blank parts are offered to the
 * progress line handler. The line goes on to the wrapped output's stderr only when the handler
 * took none of its parts. Raw bytes are decoded as UTF-8 and sent line by line through
 * writeStdout, so they reach the wrapped output as text lines.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Passes a command's output on, except its progress lines (git writes them to stderr), which go to the progress. */
public final class ProgressCommandOutput implements CommandOutput {
    @NotNull
    private final CommandOutput output;
    @NotNull
    private final ProgressLineHandler progress;

    public ProgressCommandOutput(@NotNull CommandOutput output, @NotNull ProgressLineHandler progress) {
        this.output = output;
        this.progress = progress;
    }

    @Override
    public void log(@NotNull String message) {
        output.log(message);
    }

    @Override
    public void writeStdout(@NotNull String line) {
        output.writeStdout(line);
    }

    @Override
    public void writeStderr(@NotNull String line) {
        // git separates the updates of one progress line by carriage returns
        boolean shown = false;
        // Each part is handed to the handler in order, so a line holding several updates of the
        // same progress line reports them one after another.
        for (String part : line.split("\r")) {
            // The |= lets the remaining parts still be handled after one is shown. Blank parts are
            // skipped, such as the empty piece before a leading carriage return.
            shown |= !part.isBlank() && progress.handle(part);
        }
        if (!shown) {
            output.writeStderr(line);
        }
    }

    @Override
    public void write(byte @NotNull [] bytes) {
        // lines() splits on \n, \r or \r\n and drops the terminators. Bytes that are not valid
        // UTF-8 decode to replacement characters.
        new String(bytes, StandardCharsets.UTF_8).lines().forEach(this::writeStdout);
    }

    @Override
    public void finish() {
        output.finish();
    }

    @Override
    public void flush() {
        output.flush();
    }

    @Override
    public void reset() {
        output.reset();
    }

    @NotNull
    @Override
    public OutputChunk readChunk() throws IOException {
        return output.readChunk();
    }

    @Nullable
    @Override
    public OutputChunk readChunkAt(long offset) throws IOException {
        return output.readChunkAt(offset);
    }
}
