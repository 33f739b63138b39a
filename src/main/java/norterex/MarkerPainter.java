/*
 * Paints a round marker of 6 pixels per scale unit, centred vertically in a row, either filled or
 * as a ring in the GC's current foreground colour. getWidth and getHeight report that same square
 * size so callers can lay the marker out, and paint leaves the GC as it found it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** The dot drawn after the name of the current branch, filled or as a ring, in the text colour. */
final class MarkerPainter implements Brush {
    private final boolean filled;
    private final int size;

    MarkerPainter(boolean filled, int scale) {
        this.filled = filled;
        // A scale of 2, for example, gives a 12-pixel marker.
        this.size = 6 * scale;
    }

    @Override
    public void paint(int x, int y, int height, @NotNull GC gc) {
        // The antialias and background settings are saved here and restored in the finally block,
        // even if drawing throws.
        int antialias = gc.getAntialias();
        Color background = gc.getBackground();
        try {
            gc.setAntialias(SWT.ON);
            // A row 20 high with a 12-pixel marker puts its top at y + 4.
            int top = y + (height - size) / 2;
            if (filled) {
                // fillOval fills in the background colour, so the background is switched to the
                // foreground (text) colour first.
                gc.setBackground(gc.getForeground());
                gc.fillOval(x, top, size, size);
            } else {
                // drawOval spans width + 1 pixels, so size - 1 keeps the ring as large as the
                // filled dot.
                gc.drawOval(x, top, size - 1, size - 1);
            }
        } finally {
            gc.setAntialias(antialias);
            gc.setBackground(background);
        }
    }

    @Override
    public int getWidth() {
        return size;
    }

    @Override
    public int getHeight() {
        return size;
    }
}
