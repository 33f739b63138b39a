package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** The glyphs of the diff gutter's buttons, drawn in the GC's foreground colour around a centre point. */
final class DiffArrows {
    private DiffArrows() {
    }

    /** An arrow pointing left or right. */
    static void drawArrow(@NotNull GC gc, int x, int y, boolean left, int size) {
        final int tip = left ? x - size : x + size;
        final int back = left ? x + size : x - size;
        gc.drawLine(back, y, tip, y);
        gc.drawLine(tip, y, x, y - size);
        gc.drawLine(tip, y, x, y + size);
    }

    /** The button that acts on its own side: a cross. */
    static void drawArrow(@NotNull GC gc, int x, int y, int size) {
        gc.drawLine(x - size, y - size, x + size, y + size);
        gc.drawLine(x - size, y + size, x + size, y - size);
    }
}
