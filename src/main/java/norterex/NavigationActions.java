/*
 * invoke sets the search term and looks forward; the two actions reuse that term through
 * findAgain. The term is state shared by all three, and the TextView is fetched anew from the
 * supplier on each call, so it may be null.
 */
package norterex;

import java.util.Locale;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.Nullable;

/**
 * Find in a changes view's shown text: Find Selection takes the selected text (else the word at the caret) as what is
 * looked for and selects its next occurrence; Find Next / Find Previous select the next or previous one. Nothing found
 * (or no text shown): a beep.
 */
final class NavigationActions implements Callback {
    private final Supplier<TextView> selection;
    /**
     * The last term looked for; set only by invoke, so Find Next and Find Previous beep until
     * then.
     */
    @Nullable
    private String searched;

    NavigationActions(Supplier<TextView> selection, EditorFactory editorFactory, ErrorReporter reporter) {
        this.selection = selection;
    }

    @Override
    public void invoke() {
        final TextView text = selection.get();
        if (text == null) {
            Cleanup.beep();
            return;
        }
        String term = text.getSelectionText();
        if (term.isEmpty()) {
            // No selected text: the word around the selection's start, i.e. the caret.
            term = wordAt(text, text.getSelection().x);
        }
        if (term.isEmpty()) {
            Cleanup.beep();
            return;
        }
        searched = term;
        find(text, true);
    }

    Action2 previousAction() {
        return Action2.create("Find Previous", () -> findAgain(false));
    }

    Action2 nextAction() {
        return Action2.create("Find Next", () -> findAgain(true));
    }

    private void findAgain(boolean forward) {
        final TextView text = selection.get();
        if (text == null || searched == null) {
            Cleanup.beep();
            return;
        }
        find(text, forward);
    }

    private void find(TextView text, boolean forward) {
        final StringBuilder all = new StringBuilder();
        // The lines are joined with single newlines so that match offsets count in that text; both
        // sides are lowercased for a case-insensitive match.
        for (int line = 0; line < text.getLineCount(); line++) {
            if (line > 0) {
                all.append('\n');
            }
            all.append(text.getLine(line));
        }
        final String haystack = all.toString().toLowerCase(Locale.ROOT);
        final String needle = searched.toLowerCase(Locale.ROOT);
        final Point current = text.getSelection();
        // Forward starts at the selection's end and backward ends before its start, so the current
        // match is skipped.
        int found = forward ? haystack.indexOf(needle, current.y) : haystack.lastIndexOf(needle, current.x - 1);
        if (found < 0) {
            // Nothing beyond the selection wraps around: with "foo bar foo" and 8..11 selected,
            // forward finds nothing after 11, wraps to 0 and selects 0..3.
            found = forward ? haystack.indexOf(needle) : haystack.lastIndexOf(needle);
        }
        if (found < 0) {
            Cleanup.beep();
            return;
        }
        text.setSelectionRange(found, found + needle.length());
    }

    private static String wordAt(TextView text, int offset) {
        final int line = text.getLineAtOffset(offset);
        // An offset on no line gives an empty word, so invoke beeps.
        if (line < 0) {
            return "";
        }
        final String lineText = text.getLine(line);
        final int column = offset - text.getOffsetAtLine(line);
        // The column is clamped to the line's length, then widened both ways over identifier
        // characters: in "int count" with the caret at column 6 the word is "count" (4..9).
        int start = Math.min(column, lineText.length());
        int end = start;
        while (start > 0 && Character.isJavaIdentifierPart(lineText.charAt(start - 1))) {
            start--;
        }
        while (end < lineText.length() && Character.isJavaIdentifierPart(lineText.charAt(end))) {
            end++;
        }
        return lineText.substring(start, end);
    }
}
