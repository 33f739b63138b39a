/*
 * Collects diff blocks through add; write reads each block's lines from the comparison's two
 * texts, builds the whole page in memory and writes it out as UTF-8. Each block becomes one table
 * row per line pair, with blank cells on the shorter side, and each row is split into parts of
 * width characters so that long lines wrap. setWidth and add must come before write, and blocks
 * are rendered in the order they were added.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a comparison into an HTML file: a table with the left and the right file's lines side by side, each with its
 * line number, changed lines coloured by their kind (removed, added, modified); a line longer than the width continues
 * on the next row.
 */
final class HtmlExporter {
    @NotNull
    private final Path file;
    @NotNull
    private final String leftName;
    @NotNull
    private final String rightName;
    @NotNull
    private final ChangeRef comparison;
    @NotNull
    private final CompareOptions options;
    private final List<DiffRange> blocks = new ArrayList<>();
    private int width = 80;

    HtmlExporter(@NotNull Path file, @NotNull String leftName, @NotNull String rightName, @NotNull ChangeRef comparison, @NotNull CompareOptions options) {
        this.file = file;
        this.leftName = leftName;
        this.rightName = rightName;
        this.comparison = comparison;
        this.options = options;
    }

    /** The characters a text column shows on a row. */
    void setWidth(int width) {
        // Clamped to 1 because partCount divides by the width and part steps by it.
        this.width = Math.max(1, width);
    }

    /** Adds a block of the comparison (lines of both sides, unchanged or changed); the window renders them in order. */
    void add(@NotNull DiffRange block) {
        blocks.add(block);
    }

    void write() throws IOException {
        final TextSource left = comparison.getText(Side2.LEFT);
        final TextSource right = comparison.getText(Side2.RIGHT);
        final StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(escape(leftName)).append(" - ")
                .append(escape(rightName)).append("</title>\n<style>\n")
                .append("table { border-collapse: collapse; font-family: monospace; }\n")
                .append("td { white-space: pre; padding: 0 4px; vertical-align: top; }\n")
                .append("td.number { color: #808080; text-align: right; }\n")
                .append(".removed { background: #ffe0e0; } .added { background: #e0ffe0; } .modified { background: #e0e8ff; }\n")
                .append("</style>\n</head>\n<body>\n<table>\n<tr><th colspan=\"2\">").append(escape(leftName)).append("</th><th colspan=\"2\">")
                .append(escape(rightName)).append("</th></tr>\n");
        if (options.isWhitespaceIgnored()) {
            html.append("<tr><td colspan=\"4\">Whitespace changes are ignored.</td></tr>\n");
        }
        for (DiffRange block : blocks) {
            // A changed block's rows get a CSS class named after its ChangeKind, matching the
            // removed, added and modified styles; unchanged rows get none.
            final String kind = block.getKind() == ChangeKind.unchanged ? "" : " class=\"" + block.getKind() + "\"";
            // A block of 3 left and 5 right lines gives 5 rows; rows 3 and 4 have leftLine -1, so
            // their left cells stay blank and unnumbered.
            final int rows = Math.max(block.getLength(Side2.LEFT), block.getLength(Side2.RIGHT));
            for (int i = 0; i < rows; i++) {
                final int leftLine = block.getLeftStart() + i < block.getLeftEnd() ? block.getLeftStart() + i : -1;
                final int rightLine = block.getRightStart() + i < block.getRightEnd() ? block.getRightStart() + i : -1;
                final String leftText = leftLine >= 0 ? strip(left.getLine(leftLine)) : "";
                final String rightText = rightLine >= 0 ? strip(right.getLine(rightLine)) : "";
                // At least one part, so an empty or missing line still gets a row; with width 80,
                // a 170-character line gives 3 parts: 0-80, 80-160 and 160-170.
                final int parts = Math.max(1, Math.max(partCount(leftText), partCount(rightText)));
                for (int part = 0; part < parts; part++) {
                    // Line numbers are shown 1-based and only on a line's first part, so the
                    // wrapped parts below it stay unnumbered.
                    html.append("<tr").append(kind).append("><td class=\"number\">").append(part == 0 && leftLine >= 0 ? leftLine + 1 : "")
                            .append("</td><td>").append(escape(part(leftText, part))).append("</td><td class=\"number\">")
                            .append(part == 0 && rightLine >= 0 ? rightLine + 1 : "").append("</td><td>").append(escape(part(rightText, part)))
                            .append("</td></tr>\n");
                }
            }
        }
        html.append("</table>\n</body>\n</html>\n");
        Files.writeString(file, html, StandardCharsets.UTF_8);
    }

    private int partCount(@NotNull String text) {
        // Ceiling of length / width; an empty string gives 0 parts, which write raises to 1.
        return (text.length() + width - 1) / width;
    }

    @NotNull
    private String part(@NotNull String text, int part) {
        // A part past the text's end is empty, so the shorter side of a wrapped row gets blank
        // cells.
        return part * width < text.length() ? text.substring(part * width, Math.min(text.length(), (part + 1) * width)) : "";
    }

    // the line without its line ending
    @NotNull
    private static String strip(@NotNull String line) {
        int end = line.length();
        // Strips any run of trailing \n and \r characters, so a CRLF ending is removed as well as
        // an LF one.
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
            end--;
        }
        return line.substring(0, end);
    }

    @NotNull
    private static String escape(@NotNull String text) {
        // The & is replaced first so that the ampersands of the entities added after it are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
