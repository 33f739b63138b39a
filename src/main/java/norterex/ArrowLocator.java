/*
 * Draws an arrow centred in the GC's clip, pointing UP, DOWN or NORTH_EAST, in a fixed colour.
 * AbstractTextPane.computeArrowSize sizes it. The GC's foreground, line width and antialias
 * setting are restored afterwards, even if drawing fails.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;

final class ArrowLocator implements PointLocator {
    private final Direction direction;
    private final Color color;

    ArrowLocator(@NotNull Direction direction, Color color) {
        if (direction == null) {
            throwNullError(0);
        }
        this.direction = direction;
        this.color = color;
    }

    @Override
    public Point pointForLine(int line) {
        // Doubles the line number on both axes.
        return new Point(2 * line, 2 * line);
    }

    @Override
    public Point pointForContext(@NotNull GC gc) {
        if (gc == null) {
            throwNullError(1);
        }
        Rectangle clipping = gc.getClipping();
        ArrowSize size = AbstractTextPane.computeArrowSize(clipping);
        int x = clipping.x + (clipping.width / 2);
        int y = clipping.y + (clipping.height / 2);
        int height = size.height();
        int width = size.width();
        // Head length, from 1 up to a third of the height (at least 3); a height of 10 gives
        // min(9, 3) = 3.
        int lineWidth = Math.clamp(height - 1, 1, Math.max(3, height / 3));
        int top = y - (height / 2);
        int bottom = (top + height) - 1;
        // Horizontal extent uses the height too, so the diagonal runs corner to corner of a
        // square.
        int left = x - (height / 2);
        int right = (left + height) - 1;
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        switch (this.direction) {
            case UP:
                startX = x;
                startY = top;
                endX = x;
                endY = bottom;
                break;
            case DOWN:
                startX = x;
                startY = bottom;
                endX = x;
                endY = top;
                break;
            case NORTH_EAST:
                startX = right;
                startY = top;
                endX = left;
                endY = bottom;
                break;
            default:
                throw new BootstrapException();
        }
        Color fg = gc.getForeground();
        int oldLineWidth = gc.getLineWidth();
        int antialias = ColorKeys.enableAntialias(gc);
        try {
            gc.setForeground(this.color);
            gc.setLineWidth(1);
            // The shaft runs from the end point to the start point, and the head is drawn at the
            // start point.
            drawArrow(gc, endX, endY, startX, startY, lineWidth, width);
        } finally {
            ColorKeys.restoreAntialias(gc, antialias);
            gc.setLineWidth(oldLineWidth);
            gc.setForeground(fg);
        }
        // Reports the whole clip size, whatever the arrow's size.
        return new Point(clipping.width, clipping.height);
    }

    private static void drawArrow(@NotNull GC gc, int bottomX, int bottomY, int startX, int startY, int bottomW, int bottomSize) {
        if (gc == null) {
            throwNullError(2);
        }
        gc.drawLine(bottomX, bottomY, startX, startY);
        double offX = startX - bottomX;
        double offY = startY - bottomY;
        double len = Math.sqrt((offX * offX) + (offY * offY));
        // base point of the arrow head, bottomW back from the tip along the shaft
        double k = bottomW / len;
        double bx = startX - (offX * k);
        double by = startY - (offY * k);
        // The vector (-offY, offX) is perpendicular to the shaft; scaling it by bottomSize/(2·len)
        // puts each barb half of bottomSize to either side of the base point.
        double off = bottomSize / (2.0d * len);
        int bottomLeftX = (int) Math.round(bx - (offY * off));
        int bottomLeftY = (int) Math.round(by + (offX * off));
        int bottomRightX = (int) Math.round(bx + (offY * off));
        int bottomRightY = (int) Math.round(by - (offX * off));
        gc.drawLine(startX, startY, bottomLeftX, bottomLeftY);
        gc.drawLine(startX, startY, bottomRightX, bottomRightY);
    }

    private static void throwNullError(int i) {
        String format = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(format);
    }
}
