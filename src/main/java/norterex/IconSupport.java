package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

/** Drawing helpers for the small marks beside items. */
final class IconSupport {
    private IconSupport() {
    }

    /**
     * Draws a rounded badge with the text (a count) right after the item's text in its cell, vertically centred; grey
     * while the item is disabled.
     */
    static void drawBadge(@NotNull String text, int x, int y, int cellWidth, int cellHeight, int textWidth,
                          @NotNull Color background, boolean enabled, @NotNull GC gc) {
        final Point extent = gc.textExtent(text);
        final int width = Math.max(extent.x + 8, extent.y + 2);
        final int height = extent.y + 2;
        final int left = Math.min(x + textWidth + 4, x + cellWidth - width);
        final int top = y + (cellHeight - height) / 2;
        final Color oldBackground = gc.getBackground();
        final Color oldForeground = gc.getForeground();
        gc.setBackground(enabled ? background : gc.getDevice().getSystemColor(org.eclipse.swt.SWT.COLOR_WIDGET_NORMAL_SHADOW));
        gc.fillRoundRectangle(left, top, width, height, height, height);
        gc.setForeground(gc.getDevice().getSystemColor(org.eclipse.swt.SWT.COLOR_WHITE));
        gc.drawText(text, left + (width - extent.x) / 2, top + 1, true);
        gc.setBackground(oldBackground);
        gc.setForeground(oldForeground);
    }
}
