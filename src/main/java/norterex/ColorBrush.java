package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** A filled dot in one colour, half the row height across (at least 4 pixels at the display's scale). */
final class ColorBrush implements Brush {
    @NotNull
    private final Color color;
    private final int size;

    ColorBrush(@NotNull Color color, int rowHeight, int scale) {
        this.color = color;
        this.size = Math.max(4 * scale, rowHeight / 2);
    }

    @Override
    public void paint(int x, int y, int height, @NotNull GC gc) {
        final Color background = gc.getBackground();
        gc.setBackground(color);
        gc.fillOval(x, y + (height - size) / 2, size, size);
        gc.setBackground(background);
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
