package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** Paints a line's gutter mark: a two-pixel bar along the top of the line, or ending at its bottom. */
final class LineMarkPainter {
    private LineMarkPainter() {
    }

    static void drawTopMark(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
        gc.setBackground(color);
        gc.fillRectangle(x, y, width, 2);
    }

    static void drawBottomMark(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
        gc.setBackground(color);
        gc.fillRectangle(x, y - 1, width, 2);
    }
}
