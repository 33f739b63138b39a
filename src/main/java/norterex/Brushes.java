package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** Pictures drawn in code that several panels share. */
public final class Brushes {
    private static final int SIZE = 16;
    static final int LOADING_STEPS = 12;

    private Brushes() {
    }

    /** The loading spinner, as its first step shows it. */
    @NotNull
    public static Brush getLoadingBrush() {
        return getLoadingBrush(0);
    }

    /** The loading spinner at one of its {@link #LOADING_STEPS} steps: an arc turned a step further each time. */
    @NotNull
    static Brush getLoadingBrush(int step) {
        return new Brush() {
            @Override
            public void paint(int x, int y, int height, @NotNull GC gc) {
                int top = y + (height - SIZE) / 2;
                int oldWidth = gc.getLineWidth();
                int oldAntialias = ColorKeys.enableAntialias(gc);
                try {
                    gc.setLineWidth(2);
                    gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
                    gc.drawArc(x + 1, top + 1, SIZE - 2, SIZE - 2, 90 - step * 360 / LOADING_STEPS, 270);
                } finally {
                    ColorKeys.restoreAntialias(gc, oldAntialias);
                    gc.setLineWidth(oldWidth);
                }
            }

            @Override
            public int getWidth() {
                return SIZE;
            }

            @Override
            public int getHeight() {
                return SIZE;
            }
        };
    }
}
