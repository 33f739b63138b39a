/*
 * Splits the input into lines and checks each line for a bullet marker at its start. It then scans
 * the rest of the line for bold and link spans, and the text between them becomes PLAIN ranges.
 * Every range is an offset pair into the unchanged input, added in reading order, and the list is
 * frozen into a ParsedDocument. The constructor flags turn off each kind of markup on its own.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the light markup of dialog and label texts: {@code *bold*}, links written as
 * {@code [https://host/path shown text]} and lines starting with {@code "- "} as bullet points.
 */
public final class MarkupParser {
    private final boolean links;
    private final boolean bold;
    private final boolean bullets;

    public MarkupParser() {
        this(true, true, true);
    }

    public MarkupParser(boolean links, boolean bold, boolean bullets) {
        this.links = links;
        this.bold = bold;
        this.bullets = bullets;
    }

    @NotNull
    public ParsedDocument parse(@NotNull String input) {
        final List<ParsedDocument.Range> ranges = new ArrayList<>();
        int lineStart = 0;
        while (lineStart < input.length()) {
            int lineEnd = input.indexOf('\n', lineStart);
            // A line's end includes its newline; a last line without one ends at the input's
            // length.
            lineEnd = lineEnd < 0 ? input.length() : lineEnd + 1;
            int pos = lineStart;
            // The BULLET range covers the "- " marker, and the line is parsed from just after it.
            if (bullets && input.startsWith("- ", lineStart)) {
                ranges.add(new ParsedDocument.Range(ParsedDocument.Kind.BULLET, lineStart, lineStart + 2, null));
                pos += 2;
            }
            parseLine(input, pos, lineEnd, ranges);
            lineStart = lineEnd;
        }
        return new ParsedDocument(input, List.copyOf(ranges));
    }

    private void parseLine(@NotNull String input, int start, int end, @NotNull List<ParsedDocument.Range> ranges) {
        int plainStart = start;
        int pos = start;
        while (pos < end) {
            final char c = input.charAt(pos);
            int close = -1;
            ParsedDocument.Range markup = null;
            if (bold && c == '*') {
                // The search runs over the whole input, so a match past the line's end is refused.
                // close > pos + 1 rules out "**", and spaces just inside the asterisks block bold,
                // as in "a * b *". "*hi*" at 0 gives BOLD 1..3, without the asterisks.
                close = input.indexOf('*', pos + 1);
                if (close > pos + 1 && close < end && !Character.isWhitespace(input.charAt(pos + 1))
                    && !Character.isWhitespace(input.charAt(close - 1))) {
                    markup = new ParsedDocument.Range(ParsedDocument.Kind.BOLD, pos + 1, close, null);
                }
            } else if (links && c == '[') {
                close = input.indexOf(']', pos + 1);
                if (close > pos + 1 && close < end) {
                    final String inner = input.substring(pos + 1, close);
                    final int space = inner.indexOf(' ');
                    final String href = space < 0 ? inner : inner.substring(0, space);
                    if (href.contains("://") || href.startsWith("mailto:")) {
                        final int textStart = space < 0 ? pos + 1 : pos + 2 + space;
                        markup = new ParsedDocument.Range(ParsedDocument.Kind.LINK, textStart, close, href);
                    }
                }
            }
            // Without markup the character stays part of the current plain run.
            if (markup == null) {
                pos++;
                continue;
            }
            if (plainStart < pos) {
                ranges.add(new ParsedDocument.Range(ParsedDocument.Kind.PLAIN, plainStart, pos, null));
            }
            ranges.add(markup);
            // Scanning resumes after the closing character, and a new plain run starts there.
            pos = close + 1;
            plainStart = pos;
        }
        // Any plain text left on the line, including its newline, becomes the last range.
        if (plainStart < end) {
            ranges.add(new ParsedDocument.Range(ParsedDocument.Kind.PLAIN, plainStart, end, null));
        }
    }
}
