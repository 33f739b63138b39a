package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** The icon of a remote repository (its URL) in the branch panes: a globe outline, as big as the branch icons. */
final class UrlRenderable extends IconPainter {
    private final Color color;

    UrlRenderable(@NotNull Color color, int scale) {
        super(scale);
        this.color = color;
    }

    @Override
    public void paint(int x, int y, int height, @NotNull GC gc) {
        Color foreground = gc.getForeground();
        int antialias = gc.getAntialias();
        int lineWidth = gc.getLineWidth();
        try {
            gc.setAntialias(SWT.ON);
            gc.setForeground(color);
            gc.setLineWidth(scale);
            int diameter = Math.min(iconWidth, height - 2) - scale;
            int left = x + (iconWidth - diameter) / 2;
            int top = y + (height - diameter) / 2;
            gc.drawOval(left, top, diameter, diameter);
            // a meridian and the equator
            gc.drawOval(left + diameter / 4, top, diameter / 2, diameter);
            gc.drawLine(left, top + diameter / 2, left + diameter, top + diameter / 2);
        } finally {
            gc.setLineWidth(lineWidth);
            gc.setAntialias(antialias);
            gc.setForeground(foreground);
        }
    }
}
