/*
 * A graph row element that draws an edge route's label in the tag style, or only measures the
 * label's text when no style is given.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The route label of a graph row.
 */
final class RouteItem extends GraphElement {
    @NotNull
    private final EdgeRoute route;

    RouteItem(@NotNull CommitLabelPainter painter, @NotNull EdgeRoute route, int maxWidth) {
        super(painter, maxWidth);
        this.route = route;
    }

    @Override
    public int paint(int x, int y, int lineHeight, boolean measure, @Nullable CellStyle style, GC gc) {
        setBounds(x, lineHeight);
        // With a style, the label is drawn in the font's default colour on the GC's background.
        // Without one, nothing is drawn and the result is x plus the text width: x 10 with a
        // 30-pixel label gives 40.
        int newY = style != null
                ? AbstractRefLabel.drawTagLabel(x, y, lineHeight, gc, route.getLabel(), style.font.getDefaultColor(), gc.getBackground(), getTextColor(style), getMaxWidth(), style.priority)
                : x + textWidth(route.getLabel(), gc);
        setY(newY);
        return newY;
    }

    @NotNull
    EdgeRoute getRoute() {
        return route;
    }
}
