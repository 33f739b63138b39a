/*
 * Opens the target file and hands the stream to a DiffOutputHandler, which encodes and writes the
 * lines.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Saves the lines of a changes-view side to a working-tree file. */
final class DiffPrinter {
    private DiffPrinter() {
    }

    static void print(@NotNull Path file, @NotNull ItemList lines, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter separator) throws IOException {
        // Without options this creates the file or truncates it, and try-with-resources closes the
        // stream even when writing fails.
        try (OutputStream stream = Files.newOutputStream(file)) {
            new DiffOutputHandler(lines, writerFactory, separator).write(stream);
        }
    }
}
