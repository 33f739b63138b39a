package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** A filled square icon in the colour the GC draws with, sized for the display's scale. */
final class SolidBrush implements Brush {
    private final int size;

    SolidBrush(int scale) {
        this.size = 8 * scale;
    }

    @Override
    public void paint(int x, int y, int height, @NotNull GC gc) {
        final org.eclipse.swt.graphics.Color background = gc.getBackground();
        gc.setBackground(gc.getForeground());
        gc.fillRectangle(x, y + (height - size) / 2, size, size);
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
