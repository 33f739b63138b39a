package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ref label that shows its ref beside another one (a branch beside the branch it is compared with): paint takes the
 * label's colors and fonts and has drawComparison paint both names; the label spans from its x to the right edge it
 * returns.
 */
abstract class AbstractComparisonRefLabel extends AbstractRefLabel {

    protected AbstractComparisonRefLabel(@NotNull ChangeInfo style, @NotNull String label, @NotNull CommitLabelPainter owner,
                                         @Nullable CellStyle context, int commitColumn) {
        super(style, label, owner, context, commitColumn);
    }

    @Override
    public int paint(int x, int y, int height, boolean showIcon, CellStyle context, GC gc) {
        setBounds(x, height);
        final Font font = gc.getFont();
        final int right = drawComparison(x, y, height, context, gc, getDisplayLabel(), getStyleColor(), getShadowColor(),
                                         getTextColor(context), font, font);
        gc.setFont(font);
        setY(right);
        return right;
    }

    /** Paints the label from x; returns its right edge. */
    protected abstract int drawComparison(int x, int y, int height, @NotNull CellStyle context, GC gc, String label,
                                          @Nullable Color fg, @Nullable Color bg, Color borderColor, Font font, Font labelFont);

    /** Whether the label's ref is the checked-out one (its icon shows). */
    protected final boolean hasEditor() {
        return isActive();
    }

    protected static void drawMarker(int x, int y, int width, int height, int kind, Color color, boolean vertical, boolean horizontal,
                                     GC gc) {
        drawJunction(x, y, width, height, kind, color, vertical, horizontal, gc);
    }

    protected final int getCommitColumn() {
        return getMaxWidth();
    }

    protected final int getHeight() {
        return getWidth();
    }

    /** The right edge the last paint returned. */
    protected final int getRight() {
        return getY();
    }
}
