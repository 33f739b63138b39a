/*
 * Draws a two-part reference label: the other name on a box in the other style's color, a
 * separator ("=" or a marker), then an optional editor icon, this label in its own font, and a
 * trailing column from ColumnWriter. drawComparison first measures every part and advances x
 * through them. It paints only when all four colors are present, and returns the computed right
 * edge either way so layout stays stable. resolveColor makes the border depend on both styles, and
 * toBadge copies this label's data and placement into a RefLabelBadge.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComparisonRefLabel extends AbstractComparisonRefLabel {

    private final String otherName;
    private final ChangeInfo otherStyle;
    private final boolean showEqualsSign;

    public ComparisonRefLabel(@NotNull ChangeInfo style, @NotNull String label, @NotNull String otherName,
                              @NotNull ChangeInfo otherStyle, @NotNull CommitLabelPainter owner,
                              @Nullable CellStyle context, int commitColumn, boolean showEqualsSign) {
        super(style, label, owner, context, commitColumn);
        this.otherName = otherName;
        this.otherStyle = otherStyle;
        this.showEqualsSign = showEqualsSign;
    }

    @Override
    protected int drawComparison(int x, int y, int height, @NotNull CellStyle context, GC gc,
                                 String label, @Nullable Color fg, @Nullable Color bg, Color borderColor,
                                 Font font, Font labelFont) {
        Color otherFill = getColor(otherStyle);

        // The label is measured in labelFont and the other name in font, and font is left set on
        // the GC for the other name and "=" drawn later.
        gc.setFont(labelFont);
        int textWidth = textWidth(label, gc);
        int labelHeight = gc.getFontMetrics().getHeight();

        gc.setFont(font);
        int otherWidth = textWidth(otherName, gc);
        int otherHeight = gc.getFontMetrics().getHeight();

        // With the "=" sign the separator content is its text width; otherwise it is the lane
        // width for the context priority, used by drawMarker.
        int signWidth = showEqualsSign ? textWidth("=", gc) : laneX(context.priority);

        int rightEdge = expandRight(y);
        int rectHeight = shrinkBy3(height);
        int leftEdge = shrinkBy4(x);
        int xx = x;
        // The other name is padded by priority*2 on each side, and signX marks where the separator
        // cell starts.
        x += otherWidth + context.priority * 2 * 2;
        int signX = x;
        // The separator cell is at least two thirds of the row height, or the sign plus 2 pixels
        // on each side: rectHeight 18 and signWidth 7 give max(12, 11) = 12.
        int signWidth2 = Math.max(rectHeight * 2 / 3, 2 + signWidth + 2);

        // The editor icon is shown only when hasEditor is true; its width plus a 4-pixel gap is
        // then added before the label.
        Brush styleIcon = hasEditor() ? context.primary : null;

        ColumnWriter writer = ColumnWriter.create(y, rectHeight, getStyle(), gc, context.font);
        x += signWidth2 + 2;
        int iconX = x;
        x += styleIcon != null ? styleIcon.getWidth() + 4 : 0;
        int labelX = x;
        x += textWidth + 2 * context.priority;
        x += writer.getColumnWidth();

        // When any color is missing, nothing is drawn, but x still carries the full measured
        // width.
        if (fg != null && bg != null && borderColor != null && otherFill != null) {
            Color oldBack = gc.getBackground();
            Color oldFore = gc.getForeground();
            try {
                Color separator = context.font.getAheadBehindColor();
                int radius = getRadius(rectHeight);

                // Order matters: the other-colored box spans from leftEdge through the separator,
                // the fg box then covers from the separator to the end, the outline wraps both,
                // and fillBox squares off the fg box's rounded left corners at signX.
                fillRoundedBox(leftEdge, signX + signWidth2, rightEdge, rectHeight, radius, otherFill, gc);
                fillRoundedBox(signX, x, rightEdge, rectHeight, radius, fg, gc);
                drawRoundedBox(leftEdge, x, rightEdge, rectHeight, radius, context.priority, fg, gc);
                fillBox(signX, rightEdge, signWidth2, rectHeight, gc, fg);

                if (showEqualsSign) {
                    gc.setForeground(separator);
                    // The sign is centered in its cell: a 12-pixel cell and a 7-pixel sign give an
                    // offset of (12-7)/2 = 2.
                    drawText(gc, signX + (signWidth2 - signWidth) / 2, y, rectHeight, otherHeight, "=");
                } else {
                    drawMarker(signX + (signWidth2 - signWidth) / 2, y + 1, signWidth, rectHeight, context.priority, separator, false, false, gc);
                }

                gc.setForeground(borderColor);
                // selected is true if drawing either the other name or the label returns true.
                selected = drawText(gc, xx, y, rectHeight, otherHeight, otherName);

                gc.setForeground(separator);
                if (styleIcon != null) {
                    styleIcon.paint(iconX, y, rectHeight, gc);
                }
                // The label is the only text drawn in labelFont, so the font is switched just
                // before it.
                gc.setFont(labelFont);
                selected |= drawText(gc, labelX, y, rectHeight, labelHeight, label);

                gc.setBackground(separator);
                // The trailing column is drawn at the final x with the separator color as
                // background.
                writer.draw(x);
            } finally {
                gc.setBackground(oldBack);
                gc.setForeground(oldFore);
            }
        }
        return x;
    }

    @Override
    protected @Nullable Color resolveColor(@NotNull ChangeInfo style, @NotNull GraphColors font,
                                           boolean highlighted) {
        return font.getBorderColor(getStyle(), otherStyle, highlighted);
    }

    public RefLabelBadge toBadge() {
        RefLabelBadge badge = new RefLabelBadge(getStyle(), getLabel(), true, null, null, getColorSet(),
                getContext(), getCommitColumn(), showEqualsSign);
        // The badge takes this label's x, height and right edge so it occupies the same spot.
        badge.setPosition(getX(), getHeight());
        badge.setEnd(getRight());
        return badge;
    }
}
