/*
 * Graph element painted as a gradient edge marker, running from the given color to the GC's
 * current background; it sets its bounds at x and always returns 0 from paint.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

class MarkerItem extends GraphElement {
    private final Color color;

    public MarkerItem(Color color, @NotNull CommitLabelPainter context) {
        super(context, Integer.MAX_VALUE);
        this.color = color;
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, CellStyle style, GC gc) {
        setBounds(x, lineHeight);

        Color endColor = gc.getBackground();
        AbstractRefLabel.drawGradientEdge(x - 3, expandRight(y) - 1, 45, 70, shrinkBy3(lineHeight),
                0.65, 0.25, 30, color, endColor, gc);
        return 0;
    }
}
