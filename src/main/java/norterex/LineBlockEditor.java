/*
 * Replaces, inserts or deletes whole lines of a StyledText, choosing the path by whether the
 * widget is empty, whether any lines are given and whether the line range is empty. Every edit
 * goes through UndoContext.replaceTextRange, so each call makes at most one change. New text is
 * joined with the widget content's own line delimiter.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

public final class LineBlockEditor {
    /**
     * Replaces the lines [line_start, line_end) with the given lines. Inserts them when the range is empty
     * and deletes the range when no lines are given.
     *
     * @param lines      Inserted content.
     * @param line_start First replaced line. Inclusive.
     * @param line_end   Last replaced line. Exclusive.
     */
    public static void replaceLines(
        final int line_start,
        final int line_end,
        @NotNull final String[] lines,
        @NotNull final DiffDocument editor,
        @NotNull final UndoContext undo
    ) {
        final StyledText text = editor.getTextWidget();
        // An empty widget has no lines to address, so the range is ignored and the lines are
        // written at offset 0; with no lines as well, nothing changes.
        if (text.getCharCount() == 0) {
            if (lines.length != 0) {
                undo.replaceTextRange(0, 0, joinLines(lines, text));
            }
            return;
        }
        if (lines.length == 0) {
            deleteLines(text, line_start, line_end, undo);
            return;
        }
        if (line_start == line_end) {
            insertLines(text, line_start, lines, undo);
            return;
        }

        // The replaced span runs from the start of line_start to the end of the last line's text,
        // leaving out its delimiter, so the delimiter after the range survives and the joined text
        // needs none at its end. Example: "a\nb\nc" with [0,2) and ["x"] gives start 0, end_line
        // 1, end 2 + 1 = 3, result "x\nc".
        final int start = text.getOffsetAtLine(line_start);
        final int end_line = line_end - 1;
        final int end = text.getOffsetAtLine(end_line) + text.getLine(end_line).length();
        undo.replaceTextRange(start, end - start, joinLines(lines, text));
    }

    /**
     * Removes the lines together with exactly one adjoining delimiter, so no empty line is left
     * behind.
     */
    private static void deleteLines(
        @NotNull final StyledText text,
        final int line_start,
        final int line_end,
        @NotNull final UndoContext undo
    ) {
        Check.assertTrue(line_start <= line_end);
        if (line_start == line_end) {
            return;
        }
        if (text.getCharCount() == 0) {
            return;
        }

        // Clamps the range to the lines that exist.
        final int s_start = Math.max(0, line_start);
        final int s_end = Math.min(line_end, text.getLineCount());

        int start = text.getOffsetAtLine(s_start);
        int end = text.getOffsetAtLine(s_end - 1) + text.getLine(
            s_end - 1).length();

        final boolean has_prev = s_start > 0;
        final boolean has_next = s_end < text.getLineCount();

        // With a line before the range, the delimiter before it is removed (two characters for
        // "\r\n"), so the line after joins the line before. Failing that, the delimiter after the
        // range is removed; with neither, the whole text goes. Example: "a\nb\nc" deleting [1,2)
        // gives start 2, end 3, then start 1, removing "\nb" to leave "a\nc".
        if (has_prev) {
            --start;
            if (text.getTextRange(start, 1).charAt(0) == '\n' && start > 0
                && text.getTextRange(start - 1, 1).charAt(0) == '\r') {
                --start;
            }
        } else if (has_next) {
            ++end;
            if (text.getTextRange(end - 1, 1).charAt(0) == '\r' && end < text.getCharCount()
                && text.getTextRange(end, 1).charAt(0) == '\n') {
                ++end;
            }
        }
        undo.replaceTextRange(start, end - start, "");
    }

    private static void insertLines(
        final StyledText text,
        final int line_start,
        final String[] lines,
        final UndoContext undo
    ) {
        if (lines == null || lines.length == 0) {
            return;
        }

        final String delim = text.getContent().getLineDelimiter();
        // At or before the first line the block goes to offset 0 and gets a trailing delimiter, so
        // the old first line stays on its own line.
        if (line_start <= 0) {
            undo.replaceTextRange(
                0,
                0,
                joinWithDelimiter(lines, delim) + delim
            );
        } else if (line_start >= text.getLineCount()) {
            // At or past the last line the block is appended with a leading delimiter that
            // separates it from the current last line.
            undo.replaceTextRange(
                text.getCharCount(),
                0,
                delim + joinWithDelimiter(lines, delim)
            );
        } else {
            // Otherwise the block goes in at the start of line_start, and its trailing delimiter
            // pushes that line down.
            undo.replaceTextRange(
                text.getOffsetAtLine(line_start),
                0,
                joinWithDelimiter(lines, delim) + delim
            );
        }
    }

    private static String joinLines(@NotNull final String[] lines, final StyledText text) {
        final String delim = text.getContent().getLineDelimiter();
        return joinWithDelimiter(lines, delim);
    }

    /**
     * Puts the delimiter only between elements: an empty array gives "", one element comes back
     * unchanged, and ["a","b"] with "\n" gives "a\nb".
     */
    private static String joinWithDelimiter(@NotNull final String[] lines, final String delim) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (final String line : lines) {
            if (first) {
                first = false;
            } else {
                sb.append(delim);
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
