package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Writes the lines of a file's text with the given line separator. */
public interface ItemWriter {
    @NotNull
    WriterState getState();

    void write(@NotNull ItemList lines, @NotNull LineSeparatorWriter separator) throws IOException;
}
