/*
 * Builds a text by appending lines, each ended with \n, so the text ends in a line break unless no
 * line was added.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Collects text line by line.
 */
final class TextCollector {
    private final StringBuilder text = new StringBuilder();

    private TextCollector() {
    }

    @NotNull
    static TextCollector create() {
        return new TextCollector();
    }

    void addLine(@NotNull String line) {
        text.append(line).append('\n');
    }

    @NotNull
    String getText() {
        return text.toString();
    }
}
