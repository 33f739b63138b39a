package norterex;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/** Draws a symbol over each space and tab of a line whose offset lies in the painted part (totalStart..totalEnd, text offsets). */
abstract class WhitespaceSymbolPainter {
    private final int totalStart;
    private final int totalEnd;
    private final String spaceSymbol;
    private final String tabSymbol;

    protected WhitespaceSymbolPainter(int totalStart, int totalEnd, @NotNull String spaceSymbol, @NotNull String tabSymbol) {
        this.totalStart = totalStart;
        this.totalEnd = totalEnd;
        this.spaceSymbol = spaceSymbol;
        this.tabSymbol = tabSymbol;
    }

    protected abstract void drawAtOffset(@NotNull String fragment, int offset);

    /** Draws the symbols of the whole line; returns the index in the line where the painted part ends. */
    public int paintAll(int lineStartOffset, @NotNull String lineText) {
        int end = Math.max(0, Math.min(lineText.length(), totalEnd - lineStartOffset));
        paintBetween(lineStartOffset, 0, end, lineText);
        return end;
    }

    /** Draws the symbols inside the ranges (indexes in the line), up to end. */
    public void paintRanges(@NotNull Iterator<IntRange> ranges, int lineStartOffset, int end, @NotNull String lineText) {
        while (ranges.hasNext()) {
            IntRange range = ranges.next();
            paintBetween(lineStartOffset, Math.max(0, range.start), Math.min(range.end, Math.min(end, lineText.length())), lineText);
        }
    }

    private void paintBetween(int lineStartOffset, int from, int to, String lineText) {
        for (int i = from; i < to; i++) {
            int offset = lineStartOffset + i;
            if (offset < totalStart || offset > totalEnd) {
                continue;
            }
            char c = lineText.charAt(i);
            if (c == ' ') {
                drawAtOffset(spaceSymbol, offset);
            } else if (c == '\t') {
                drawAtOffset(tabSymbol, offset);
            }
        }
    }
}
