package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/** The saved lines of a changes-view side, encoded as the file stores them. */
final class DiffOutputHandler {
    @NotNull
    private final ItemList lines;
    @NotNull
    private final WriterFactory writerFactory;
    @NotNull
    private final LineSeparatorWriter separator;

    DiffOutputHandler(@NotNull ItemList lines, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter separator) {
        this.lines = lines;
        this.writerFactory = writerFactory;
        this.separator = separator;
    }

    /** Writes each line with the file's line separator in place of its own. */
    void write(@NotNull OutputStream stream) throws IOException {
        Writer writer = writerFactory.createWriter(stream);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String ending = Labels.getLabel(line);
            if (ending == null) {
                writer.write(line);
            } else {
                writer.write(line, 0, line.length() - ending.length());
                writer.write(separator.getSeparator());
            }
        }
        writer.flush();
    }
}
