package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

/** The arrow a ref label with a counter ends in (TagRefLabel): a small triangle pointing right. */
public final class RefBadge {
    private RefBadge() {
    }

    /** The arrow's height in a label box of the given height; 0 without a counter. Odd, so that the tip is a pixel. */
    public static int getArrowSize(int rectHeight, boolean withCounter) {
        if (!withCounter || rectHeight < 6) {
            return 0;
        }
        return rectHeight / 2 | 1;
    }

    /** The room an arrow of the given height takes, with a pixel on each side. */
    public static int getArrowWidth(int arrowHeight) {
        return arrowHeight / 2 + 1 + 2;
    }

    /** Draws the arrow with its tip left of {@code x}, centred in the box from {@code y} of height {@code rectHeight}. */
    public static void drawArrow(int arrowHeight, int x, int y, int rectHeight, Color color, GC gc) {
        final int half = arrowHeight / 2;
        final int tipX = x - 2;
        final int centerY = y + rectHeight / 2;
        final Color oldBack = gc.getBackground();
        try {
            gc.setBackground(color);
            gc.fillPolygon(new int[]{tipX - half - 1, centerY - half, tipX, centerY, tipX - half - 1, centerY + half + 1});
        } finally {
            gc.setBackground(oldBack);
        }
    }
}
