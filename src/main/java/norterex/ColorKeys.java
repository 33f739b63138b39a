package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Drawing helpers: the display's scale, text metrics, graphics state and theme-dependent colours. */
public final class ColorKeys {
    /** Whether drawing adapts line widths and sizes to the display's scale. */
    public static final boolean hiDpi = true;

    private ColorKeys() {
    }

    /** The whole-number factor of the display's resolution over 96 dpi, at least 1. */
    public static int getScale(@NotNull Device device) {
        return Math.max(1, Math.round(device.getDPI().x / 96f));
    }

    public static int getScale(@NotNull Control control) {
        return getScale(control.getDisplay());
    }

    public static int getAverageCharWidth(@NotNull Control control) {
        final GC gc = new GC(control);
        try {
            return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
        } finally {
            gc.dispose();
        }
    }

    /** The height of one row: the item height of tables and trees, else of a line of text. */
    public static int getItemHeight(@NotNull Control control) {
        if (control instanceof Table table) {
            return table.getItemHeight();
        }
        if (control instanceof Tree tree) {
            return tree.getItemHeight();
        }
        final GC gc = new GC(control);
        try {
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    /** Turns antialiasing on; returns the previous setting for {@link #restoreAntialias}. */
    public static int enableAntialias(@NotNull GC gc) {
        final int previous = gc.getAntialias();
        gc.setAntialias(SWT.ON);
        return previous;
    }

    public static void restoreAntialias(@NotNull GC gc, int previous) {
        gc.setAntialias(previous);
    }

    public static int getAlpha(@NotNull GC gc) {
        return gc.getAlpha();
    }

    public static void setAlpha(@NotNull GC gc, int alpha) {
        gc.setAlpha(alpha);
    }

    public static int getLineWidth(@NotNull GC gc) {
        return gc.getLineWidth();
    }

    public static void setLineWidth(@NotNull GC gc, int width) {
        gc.setLineWidth(width);
    }

    public static void drawText(@NotNull String text, int x, int y, @NotNull GC gc) {
        gc.drawText(text, x, y, SWT.DRAW_TRANSPARENT);
    }

    /** Draws the text centred in the area, as a hint on an empty view. */
    public static void drawText(@NotNull String text, @NotNull Rectangle area, @NotNull GC gc) {
        final Point size = gc.textExtent(text);
        drawText(text, area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, gc);
    }

    /** Draws the text so that it ends at x. */
    public static void drawLabel(@NotNull String text, int x, int y, @NotNull GC gc) {
        drawText(text, x - gc.textExtent(text).x, y, gc);
    }

    /** Fills the painted area with the control's background. */
    public static void prepareBackground(@NotNull Event event) {
        event.gc.setBackground(((Control) event.widget).getBackground());
        event.gc.fillRectangle(event.x, event.y, event.width, event.height);
    }

    @NotNull
    public static Color getBadgeBackground(@NotNull Display display) {
        return ControlThemes.getThemeColorOrDefault("aheadBehind.back", display);
    }

    public static int getDepth(@NotNull Display display) {
        return display.getDepth();
    }

    /** The style of the text editors. */
    public static int getEditorStyle(@NotNull Composite parent) {
        return SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
    }

    public static boolean isUsable(@Nullable Shell shell) {
        return shell != null && !shell.isDisposed() && shell.isVisible();
    }

    public static boolean isBrighter(@NotNull Color color, @NotNull Color than) {
        return luminance(color) > luminance(than);
    }

    /** The bounds of the control in display coordinates. */
    @NotNull
    public static Rectangle getScreenBounds(@NotNull Control control) {
        final Rectangle bounds = control.getBounds();
        final Composite parent = control.getParent();
        return parent != null ? control.getDisplay().map(parent, null, bounds) : bounds;
    }

    /** The work area of the monitor that shows the point. */
    @NotNull
    public static Rectangle clampToDisplay(@NotNull Point point, @NotNull Display display) {
        for (Monitor monitor : display.getMonitors()) {
            if (monitor.getBounds().contains(point)) {
                return monitor.getClientArea();
            }
        }
        return display.getPrimaryMonitor().getClientArea();
    }

    public static void toFront(@NotNull Shell shell) {
        shell.moveAbove(null);
        shell.setActive();
    }

    /** Calls the listener for mouse wheel turns over the control; a negative count turns forward. */
    public static void attach(@NotNull Control control, @NotNull Listener listener) {
        control.addListener(SWT.MouseVerticalWheel, listener);
    }

    /** Runs when the theme of the control changes. */
    public static void runWhenChanged(@NotNull Control control, @NotNull Runnable runnable) {
        control.addListener(SWT.Skin, e -> runnable.run());
    }

    /** The theme key of the selection background, in a focused control or not. */
    @NotNull
    public static String selectionBackground(boolean focused) {
        return focused ? "selection.background.focused" : "selection.background";
    }

    @NotNull
    public static String selectionForeground(boolean focused) {
        return focused ? "selection.foreground.focused" : "selection.foreground";
    }

    /** The lines the text's selection covers, start inclusive, end exclusive; an empty range at the caret's line without a selection. */
    @NotNull
    public static IntRange lineRange(@NotNull StyledText text) {
        final Point selection = text.getSelection();
        final int first = text.getLineAtOffset(selection.x);
        return selection.x == selection.y ? new IntRange(first, first) : new IntRange(first, text.getLineAtOffset(selection.y - 1) + 1);
    }

    private static double luminance(@NotNull Color color) {
        return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
    }
}
