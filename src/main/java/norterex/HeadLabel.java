/*
 * Draws or measures the fixed "HEAD" tag of a commit row and records where it starts and the
 * position the paint or measure returns.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "HEAD" label of the row of the checked-out commit, painted after the other labels.
 */
final class HeadLabel extends GraphElement {
    HeadLabel(@NotNull CommitLabelPainter painter) {
        super(painter, Integer.MAX_VALUE);
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, @Nullable CellStyle style, GC gc) {
        setBounds(x, lineHeight);
        // With a style, the label is painted as a tag and drawTagLabel's result is kept. Without
        // one, nothing is drawn and x plus the text width is used, so measuring returns the same
        // kind of end position.
        int newY = style != null
                ? AbstractRefLabel.drawTagLabel(x, y, lineHeight, gc, "HEAD", style.font.getArrowColor(style.highlighted), gc.getBackground(), getTextColor(style), getMaxWidth(), style.priority)
                : x + textWidth("HEAD", gc);
        setY(newY);
        return newY;
    }
}
