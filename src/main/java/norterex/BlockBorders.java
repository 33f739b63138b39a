package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** The one-pixel bands that frame prompt and result blocks of the agent output above and below. */
final class BlockBorders {
    private BlockBorders() {
    }

    static void drawTop(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
        drawBand(x, y, width, color, gc);
    }

    static void drawBottom(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
        drawBand(x, y, width, color, gc);
    }

    private static void drawBand(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
        gc.setClipping((org.eclipse.swt.graphics.Rectangle) null);
        gc.setBackground(color);
        gc.fillRectangle(x, y, width, 1);
    }
}
