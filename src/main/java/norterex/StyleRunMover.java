/*
 * Changes word-wise caret movement so that a run of adjacent characters sharing one atomic
 * ColorSegment is crossed in one step. Styles come per line from getLineStyles, indexed by offset
 * within the line. When styles exist and the caret is not at the line edge, this class decides
 * alone: e.end changes only for an atomic run and is otherwise left as received; in every other
 * case the base movement applies.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Moves the caret word-wise over a run of atomic styles as a whole.
 */
public abstract class StyleRunMover extends WordCaretMovement {
    /**
     * One style per character of the given line, or null to use the base word movement.
     */
    @Nullable
    protected abstract ColorSegment[] getLineStyles(int lineIndex);

    protected StyleRunMover() {
    }

    @Override
    protected void moveBackward(final Event e) {
        final ColorSegment[] styles = this.getLineStyles(
            ((StyledText) e.widget).getLineAtOffset(e.start));
        if (styles != null) {
            // e.detail is the line's start offset and e.start the caret offset, so curPos is the
            // caret's offset within the line.
            int curPos = e.start - e.detail;
            Check.assertTrue(RangeCheck.isWithin(0L, curPos, e.text.length()));

            if (curPos > 0) {
                // Takes the style of the character left of the caret and walks back while styles
                // are the same instance. Example: caret at 5 with styles[2..4] one atomic style
                // gives curPos 1 and e.end = detail + 2.
                final ColorSegment targetStyle = styles[--curPos];

                if (isSpecialStyle(targetStyle)) {
                    while (curPos >= 0 && styles[curPos] == targetStyle) {
                        --curPos;
                    }
                    e.end = e.detail + curPos + 1;
                }
                // At the line start the base movement handles crossing to the previous line.
                return;
            }
        }
        super.moveBackward(e);
    }


    @Override
    protected void moveForward(final Event e) {
        final ColorSegment[] styles = this.getLineStyles(
            ((StyledText) e.widget).getLineAtOffset(e.start));
        if (styles != null) {
            int curPos = e.start - e.detail;

            // Bounded by both the styles and the line text.
            final int maxLength = Math.min(styles.length, e.text.length());

            // With the caret on the last character or at the line end, the base movement handles
            // it. Example: caret at 2, styles[2..4] one atomic style and maxLength 8 gives curPos
            // 5 and e.end = detail + 5.
            if (curPos < maxLength - 1) {
                final ColorSegment targetStyle = styles[curPos];

                if (isSpecialStyle(targetStyle)) {
                    while (curPos < maxLength && styles[curPos] == targetStyle) {
                        ++curPos;
                    }
                    e.end = e.detail + curPos;
                }
                return;
            }
        }
        super.moveForward(e);
    }

    private static boolean isSpecialStyle(final ColorSegment style) {
        return style == ColorSegment.atomicMarker
            || style == ColorSegment.atomicSymbol
            || style == ColorSegment.atomicPlaceholder
            || style == ColorSegment.atomicSeparator
            || style == ColorSegment.atomicIndicator
            || style == ColorSegment.atomicGlyph;
    }
}
