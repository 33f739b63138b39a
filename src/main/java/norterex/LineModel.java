package norterex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rendered output view: its text with styles, the block each header line starts (by line index) and the spans
 * sanitizing changed.
 */
record LineModel(@NotNull String text, @NotNull StyledTextBuilder styledText, @NotNull Map<Integer, RenderedBlock> blocksByLine,
                 @NotNull List<ReplacedSpan> spans) {
    static @NotNull LineModel empty() {
        return new LineModel("", new StyledTextBuilder(), Map.of(), List.of());
    }

    @NotNull StyledTextBuilder getStyledText() {
        return styledText;
    }

    /** What tells two renderings apart besides their blocks: the text. */
    @NotNull String getFingerprint() {
        return text;
    }

    @NotNull Map<Integer, RenderedBlock> getBlocks() {
        return blocksByLine;
    }

    /** The text between two offsets as it was written: where sanitizing changed the shown text, the original. */
    @NotNull String textBetween(int start, int end) {
        StringBuilder result = new StringBuilder();
        int offset = start;
        for (ReplacedSpan span : spans) {
            int spanEnd = span.offset() + span.length();
            if (spanEnd <= offset || span.offset() >= end) {
                continue;
            }
            result.append(text, offset, Math.max(offset, span.offset()));
            result.append(span.source());
            offset = Math.min(end, spanEnd);
        }
        return result.append(text, Math.min(offset, end), end).toString();
    }

    /** The blocks by the line their header starts on (the composer panel's name for {@link #getBlocks}). */
    @NotNull Map<Integer, RenderedBlock> blocks() {
        return blocksByLine;
    }

    @NotNull StyleRange[] getStyleRanges(@NotNull StyledText control) {
        return styledText.toStyleRanges(control);
    }

    /** Sets the line formats and link backgrounds of the rendering on the text (its text and style ranges are set apart). */
    void apply(@NotNull StyledText control) {
        styledText.applyWithReset(control);
    }

    @NotNull String substring(int start, int end) {
        return textBetween(start, end);
    }

    /** The block a line belongs to: the one started on it or on the nearest line above. */
    @Nullable RenderedBlock blockAt(int line) {
        Map.Entry<Integer, RenderedBlock> entry = new TreeMap<>(blocksByLine).floorEntry(line);
        return entry != null ? entry.getValue() : null;
    }
}
