/*
 * Handles StyledText WordPrevious and WordNext events by setting e.end from a WordBoundary chosen
 * by a string property. For "system" or any unknown value, the handlers leave the event as it
 * came, so the widget's own movement applies. Each search works on the event's line text with a
 * caret offset local to that line. For MOVEMENT_WORD, when the line has no boundary, the preceding
 * or following lines are scanned, ending at the document start or end.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

public class WordCaretMovement {
    /**
     * The property is read on every event, so a change applies to the next movement.
     */
    private static final StringProperty caretTypeProp = new WordCaretTypeDesc();

    /**
     * Adds listeners for word-wise caret movement.
     */
    public void installListeners(final StyledText text) {
        text.addListener(ST.WordPrevious,
            e -> this.moveBackward(e)
        );
        text.addListener(ST.WordNext,
            e -> this.moveForward(e)
        );
    }

    protected void moveBackward(final Event e) {
        final WordBoundary mode = WordCaretMovement.currentMode();
        if (mode == null) {
            return;
        }

        // e.count holds the movement kind, e.detail the line's start offset, e.text the line text
        // and e.start the caret offset.
        if (e.count == SWT.MOVEMENT_WORD) {
            final StyledText cont = (StyledText) e.widget;
            final int lineStart = e.detail;
            final int startLocalOffset = e.start - lineStart;

            final int result = mode.findBoundaryBackward(e.text, startLocalOffset);
            if (result >= 0) {
                e.end = lineStart + result;
            } else {
                // The decrement runs before the test, so the scan starts on the line above and
                // takes the last word start found; with no line matching, the caret goes to offset
                // 0.
                for (int lineIndex = cont.getLineAtOffset(lineStart); --lineIndex >= 0; ) {
                    final int lineOffset = cont.getOffsetAtLine(lineIndex);
                    final int lineResult = mode.findTrailingWordStart(cont.getLine(lineIndex));
                    if (lineResult >= 0) {
                        e.end = lineOffset + lineResult;
                        return;
                    }
                }
                e.end = 0;
            }
            return;
        }

        // Word-start movement uses the static search whatever the mode; when it finds nothing,
        // e.end is left as received.
        if (e.count == SWT.MOVEMENT_WORD_START) {
            final int lineStart = e.detail;
            final int startLocalOffset = e.start - lineStart;

            final int result = WordBoundary.findWordStartBackward(e.text, startLocalOffset);
            if (result >= 0) {
                e.end = lineStart + result;
            }
        }
    }

    protected void moveForward(final Event e) {
        final WordBoundary mode = WordCaretMovement.currentMode();
        if (mode == null) {
            return;
        }

        if (e.count == SWT.MOVEMENT_WORD) {
            final int offset = e.start - e.detail;
            final StyledText cont = (StyledText) e.widget;
            final int lineStart = e.detail;

            final int result = mode.findBoundaryForward(e.text, offset);
            if (result >= 0) {
                e.end = lineStart + result;
            } else {
                // The scan starts on the line after the caret's line and takes the first word end
                // found; with none, the caret goes to the end of the text.
                for (int lineIndex = cont.getLineAtOffset(e.start); ++lineIndex < cont.getLineCount(); ) {
                    final int lineOffset = cont.getOffsetAtLine(lineIndex);
                    final int lineResult = mode.findLeadingWordEnd(cont.getLine(lineIndex));
                    if (lineResult >= 0) {
                        e.end = lineOffset + lineResult;
                        return;
                    }
                }
                e.end = cont.getCharCount();
            }
            return;
        }

        // Word-end movement uses the static search, and e.end stays as received when it finds
        // nothing.
        if (e.count == SWT.MOVEMENT_WORD_END) {
            final int offset = e.detail;
            final int startLocalOffset = e.start - offset;

            final int result = WordBoundary.findWordEndForward(e.text, startLocalOffset);
            if (result >= 0) {
                e.end = offset + result;
            }
        }
    }

    @Nullable
    private static WordBoundary currentMode() {
        final WordBoundary mode;
        // "system" falls to the default branch and yields null, which leaves the event untouched.
        switch (WordCaretMovement.caretTypeProp.getValue()) {
            case "win":
                mode = WordBoundary.Windows;
                break;
            case "gtk":
                mode = WordBoundary.Gtk;
                break;
            case "mac":
                mode = WordBoundary.Mac;
                break;
            case "word-boundaries":
                mode = WordBoundary.BeginEnd;
                break;
            default:
                mode = null;
                break;
        }
        return mode;
    }
}
