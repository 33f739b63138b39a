/*
 * Draws a reference label as a rounded box holding the display text, with an optional trailing
 * arrow cell drawn by RefBadge when withCounter is set. The highlight color falls back to the
 * shadow color. The width is computed before painting, painting happens only when the text, border
 * and foreground colors exist, and setY(x) and the return value always reflect the full width.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TagRefLabel extends AbstractRefLabel {

    private final boolean withCounter;

    public TagRefLabel(@NotNull ChangeInfo style, @NotNull String label, boolean withCounter,
                       @NotNull CommitLabelPainter owner, @Nullable CellStyle context, int commitColumn) {
        super(style, label, owner, context, commitColumn);
        this.withCounter = withCounter;
    }

    @Override
    public int paint(int x, int y, int height, boolean showIcon, CellStyle context, GC gc) {
        setBounds(x, height);

        String name = getDisplayLabel();
        Color fill = getShadowColor();
        Color border = getStyleColor();
        Color text = getHighlightColor();
        Color fore = getTextColor(context);
        // Without a highlight color the shadow color outlines the box, and it may itself be null.
        if (text == null) text = fill;

        int rightEdge = expandRight(y);
        int rectHeight = shrinkBy3(height);
        int leftEdge = shrinkBy4(x);
        int labelX = x;
        int labelWidth = textWidth(name, gc);
        int labelHeight = gc.getFontMetrics().getHeight();
        x += labelWidth + context.priority * 2;
        int arrowX = x;
        int arrowHeight = RefBadge.getArrowSize(rectHeight, withCounter);
        // Without a counter the arrow cell has no width; with one it is the larger of two thirds
        // of the row height and the arrow width RefBadge gives for the arrow size.
        int arrowWidth = withCounter ? Math.max(rectHeight * 2 / 3, RefBadge.getArrowWidth(arrowHeight)) : 0;
        x += arrowWidth;

        if (text != null && border != null && fore != null) {
            Color oldBack = gc.getBackground();
            Color oldFore = gc.getForeground();
            try {
                int radius = getRadius(rectHeight);

                // The box is filled with the style color and outlined in the highlight color, with
                // the outline width set by priority.
                fillRoundedBox(leftEdge, x, rightEdge, rectHeight, radius, border, gc);
                drawRoundedBox(leftEdge, x, rightEdge, rectHeight, radius, context.priority, text, gc);

                if (arrowWidth > 0) {
                    // fillBox paints the arrow cell in the highlight color; the next rectangle
                    // reuses that background to cover the right half of the cell plus one pixel
                    // past x, hiding the rounded outline there (arrowWidth 12 covers from arrowX+7
                    // to arrowX+13).
                    fillBox(arrowX, rightEdge, arrowWidth, rectHeight, gc, text);
                    if (arrowHeight > 0) {
                        gc.fillRectangle(arrowX + arrowWidth - arrowWidth / 2 + 1, rightEdge, arrowWidth / 2, rectHeight + 1);
                        // The arrow is drawn ending at x in the context color.
                        RefBadge.drawArrow(arrowHeight, x, rightEdge, rectHeight, context.color, gc);
                    }
                }

                gc.setForeground(fore);
                selected = drawText(gc, labelX, y, rectHeight, labelHeight, name);
            } finally {
                gc.setBackground(oldBack);
                gc.setForeground(oldFore);
            }
        }
        setY(x);
        return x;
    }
}
