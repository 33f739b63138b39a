package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status mark of an agent conversation: a dot in the status's colour (blinking while it runs), an empty circle for a
 * new conversation; a highlighted (unread) conversation's dot gets a ring around it.
 */
final class AgentStatusPainter {
    private AgentStatusPainter() {
    }

    /** The mark's width for a row of the given height: square, with a little room on the right. */
    static int computeWidth(@NotNull Display display, int height) {
        return height + height / 4;
    }

    static void paintStatusIcon(@Nullable AgentRunDisplayStatus status, boolean highlighted, @NotNull Rectangle area,
                                @NotNull GC gc, @NotNull Display display) {
        int size = Math.min(area.width, area.height);
        int diameter = Math.max(4, size / 2);
        int x = area.x + (size - diameter) / 2;
        int y = area.y + (area.height - diameter) / 2;
        int previous = ColorKeys.enableAntialias(gc);
        try {
            if (status == null) {
                gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
                gc.drawOval(x, y, diameter - 1, diameter - 1);
                return;
            }
            boolean visible = status != AgentRunDisplayStatus.RUNNING || RefreshScheduler.isPhaseOn(display);
            if (visible) {
                gc.setBackground(colorOf(status, display));
                gc.fillOval(x, y, diameter, diameter);
            }
            if (highlighted) {
                gc.setForeground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
                gc.drawOval(x - 2, y - 2, diameter + 3, diameter + 3);
            }
        } finally {
            ColorKeys.restoreAntialias(gc, previous);
        }
    }

    @NotNull
    private static Color colorOf(@NotNull AgentRunDisplayStatus status, @NotNull Display display) {
        return switch (status) {
            case RUNNING -> display.getSystemColor(SWT.COLOR_DARK_BLUE);
            case COMPLETED -> display.getSystemColor(SWT.COLOR_DARK_GREEN);
            case FAILED -> display.getSystemColor(SWT.COLOR_RED);
            case CANCELLED, STALE -> display.getSystemColor(SWT.COLOR_GRAY);
        };
    }
}
