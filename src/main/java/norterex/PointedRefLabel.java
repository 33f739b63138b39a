/*
 * Draws a reference label shaped like a left-pointing arrow. A five-point polygon is filled with
 * the shadow color, then shifted inward by the context priority and filled again with the style
 * color, leaving an outline. An optional menu icon and the display label follow the point. The
 * method returns the right edge whether or not it painted, but records it with setY only after
 * painting.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PointedRefLabel extends AbstractRefLabel {

    @NotNull
    private final ChangeInfo arrowStyle;

    public PointedRefLabel(@NotNull ChangeInfo arrowStyle, String name, @NotNull CommitLabelPainter owner,
                           @Nullable SizedCellStyle context, int commitColumn) {
        super(arrowStyle, name, owner, context, commitColumn);
        this.arrowStyle = arrowStyle;
    }

    @Override
    public int paint(int x, int y, int height, boolean showIcon, CellStyle context, GC gc) {
        setBounds(x, height);

        // The menu icon appears only for signed formats, and its width plus a 4-pixel gap pushes
        // the label to the right.
        Brush menuIcon = arrowStyle.getFormat() == SignMode.signed ? context.secondary : null;
        int menuIconWidth = menuIcon != null ? menuIcon.getWidth() + 4 : 0;

        String name = getDisplayLabel();
        int rightEdge = expandRight(y);
        int rectHeight = shrinkBy3(height) + 1;
        // The point's length is half the row height: rectHeight 18 gives a 9-pixel point.
        int x1 = rectHeight / 2;
        int labelWidth = textWidth(name, gc);
        int labelHeight = gc.getFontMetrics().getHeight();
        int labelX = x + x1 + 2 + menuIconWidth;
        int right = labelX + labelWidth + 2;

        Color fill = getShadowColor();
        Color border = getStyleColor();
        Color text = getTextColor(context);

        if (fill != null && border != null && text != null) {
            // Vertices run from the tip at the left middle to the bottom of the point's base, the
            // bottom-right, the top-right and the top of the base.
            int[] polygon = {
                    x, rightEdge + rectHeight / 2,
                    x + x1, rightEdge + rectHeight,
                    right, rightEdge + rectHeight,
                    right, rightEdge,
                    x + x1, rightEdge
            };

            Color oldBack = gc.getBackground();
            Color oldFore = gc.getForeground();
            try {
                gc.setBackground(fill);
                gc.fillPolygon(polygon);

                // Moves the tip right by priority+1, pulls the bottom-left corner up, the right
                // corners in and the top-left corner down by priority, so the second fill leaves a
                // border of the first color about priority pixels wide.
                polygon[0] += context.priority + 1;

                polygon[2]++;

                polygon[3] -= context.priority;
                polygon[4] -= context.priority;

                polygon[5] -= context.priority;
                polygon[6] -= context.priority;
                polygon[7] += context.priority;

                polygon[8]++;
                polygon[9] += context.priority;

                gc.setBackground(border);
                gc.fillPolygon(polygon);

                gc.setForeground(text);
                int workingX = x + x1;
                if (menuIcon != null) {
                    // The icon is painted against the full row height, not rectHeight.
                    menuIcon.paint(workingX, y, height, gc);
                    workingX += menuIconWidth;
                }
                selected = drawText(gc, workingX, y, rectHeight, labelHeight, name);
            } finally {
                gc.setBackground(oldBack);
                gc.setForeground(oldFore);
            }
            setY(right);
        }
        return right;
    }
}
