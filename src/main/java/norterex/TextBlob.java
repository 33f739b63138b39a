/*
 * Reads a whole stream into memory as lines once, then serves single lines by index or a copy of
 * all of them as an ItemList.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The lines of a blob's text, without their line separators.
 */
final class TextBlob {
    private final List<String> lines;

    private TextBlob(@NotNull List<String> lines) {
        this.lines = lines;
    }

    @NotNull
    static TextBlob read(@NotNull InputStream stream, @NotNull Charset charset) throws IOException {
        // readLine splits on \n, \r or \r\n and drops the separator, so a final line break adds no
        // empty line; the stream is not closed here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        List<String> lines = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return new TextBlob(lines);
    }

    @NotNull
    String getLine(int index) {
        // List.get throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return lines.get(index);
    }

    @NotNull
    ItemList getLines() {
        return ItemList.copyOf(lines);
    }
}
