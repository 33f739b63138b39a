/*
 * Checks the compact unified view of a two-sided text comparison. Two 20-line texts differ in one
 * changed line and one deleted line. They are fed through ChangesViewModel.readContents with
 * compact mode on. The resulting mapping is flattened by shown() into one string per row, so the
 * whole layout of text rows and gap rows can be compared as a single list. TwoTexts and text()
 * wrap plain strings as the file pair the model's reader callback returns.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChangesViewModelTest {
    @Test
    void compactModeShowsTheHunksWithTheirContextLines() throws Exception {
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            left.append("line ").append(i).append('\n');
            if (i != 15) {
                right.append(i == 5 ? "line five" : "line " + i).append('\n');
            }
        }
        // The empty anonymous body subclasses the model without overriding anything, with no input
        // items and tracing switched off.
        ChangesViewModel model = new ChangesViewModel(List.of(), MoveDetector.DEFAULT, new ViewSession(CompareOptions.DEFAULT_OPTIONS, false),
                Tracer.noOp) {
        };
        // Compact mode is on when the contents are read, so the mapping asserted below is the
        // compact one with gap rows.
        model.setCompact(true);

        // The reader ignores its encoding-guess flag and always returns the same pair.
        // readContents reports success as true, which is asserted before the mapping is inspected.
        assertTrue(model.readContents(guessEncodings -> new TwoTexts(left.toString(), right.toString()), ExtraData.EMPTY, Language.None,
                false, false, CancelToken.NONE));

        // three lines of context around each change block, the rest behind gap lines
        TextModel unified = model.getChange().getMapping();
        assertEquals(List.of("[1 hidden: 0-1]", "line 2", "line 3", "line 4", "line 5", "line five", "line 6", "line 7", "line 8",
                "[3 hidden: 9-12]", "line 12", "line 13", "line 14", "line 15", "line 16", "line 17", "line 18", "[3 hidden: 19-22]"),
                shown(unified));
        assertEquals(LineSide.left, unified.getSegment(4));
        assertEquals(LineSide.right, unified.getSegment(5));
        assertEquals(LineSide.left, unified.getSegment(13));
    }

    private static List<String> shown(DiffContent content) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < content.getLineCount(); i++) {
            Object data = content.getLineData(i);
            lines.add(data instanceof HiddenLines gap
                    ? "[" + gap.getCount() + " hidden: " + gap.getFirstLine() + "-" + gap.getEndLine() + "]"
                    : LineEndingUtil.stripTrailingNewlines(content.getLineText(i)));
        }
        return lines;
    }

    /**
     * The lookbehind split keeps each newline on its piece: "a\nb\n" becomes ["a\n", "b\n"].
     * Rejoining the pieces gives back the exact text.
     */
    private static LineContents text(String text) {
        return new LineContents(List.of(text.split("(?<=\n)")), false, false, ContentsState.VALID, Labels.LF);
    }

    /** A file pair, as a changes source reads it. */
    private static final class TwoTexts extends FileContents {
        /**
         * Both sides use LF line endings and UTF-8, so the only differences the model sees are the
         * two edited lines.
         */
        TwoTexts(String left, String right) {
            super(text(left), text(right), false, false, null, null, null, null, null, Labels.LF, Labels.LF, false, StandardCharsets.UTF_8,
                    StandardCharsets.UTF_8);
        }

        /**
         * The key is the same constant for every pair, while getVersionKey returns the instance
         * itself, so each pair counts as its own version. Any two TwoTexts are treated as
         * compatible.
         */
        @Override
        protected Object getKey() {
            return "file";
        }

        @Override
        protected Object getVersionKey() {
            return this;
        }

        @Override
        protected boolean isCompatibleWith(FileContents comparable) {
            return comparable instanceof TwoTexts;
        }

        @Override
        protected String getEncodingName() {
            return null;
        }

        @Override
        protected String getEolName() {
            return null;
        }

        @Override
        protected String getLabel() {
            return null;
        }
    }
}
