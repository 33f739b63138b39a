/*
 * Base class for graph cells that paint into an SWT GC, plus static drawing helpers shared by
 * subclasses. Each element keeps a painter used for text colors, a cap on text width, and a
 * horizontal span and y position that stay at -1 until a subclass sets them through setBounds and
 * setY. The text helpers measure with gc.stringExtent, clamp widths to the cap and shorten
 * over-long strings with a middle ellipsis before drawing. The junction helpers draw short line
 * marks and put the GC line width back afterwards.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GraphElement {
    private final CommitLabelPainter colorSet;
    private final int maxWidth;
    private int x;
    private int y;
    private int width;

    public abstract int paint(int row, int column, int size, boolean selected, @Nullable CellStyle style, org.eclipse.swt.graphics.GC gc);

    /**
     * Draws a small mark centered in the given box; kind 2 uses a 3-pixel line and any other kind
     * a 1-pixel line, and the two flags choose which strokes are drawn.
     */
    public static void drawJunction(int x, int y, int width, int height, int kind, Color color, boolean vertical, boolean horizontal, org.eclipse.swt.graphics.GC gc) {
        int lineWidth = gc.getLineWidth();
        try {
            int thickness = kind == 2 ? 3 : 1;
            gc.setLineWidth(thickness);
            gc.setForeground(color);
            int centerX = x + width / 2, centerY = y + height / 2;
            // The radius keeps strokes inside the box after allowing for line thickness: a 12x10
            // box with kind 2 gives (10 - 3) / 2 = 3, so strokes reach 3 pixels each side of the
            // center.
            int radius = (Math.min(width, height) - thickness) / 2;
            if (vertical && horizontal) {
                int gap = 2;
                gc.drawLine(centerX, centerY - radius - 2, centerX, centerY + radius - 2);
                gc.drawLine(centerX - radius, centerY - 2, centerX + radius, centerY - 2);
                gc.drawLine(centerX - radius, centerY + radius + 1, centerX + radius, centerY + radius + 1);
            } else if (vertical) {
                gc.drawLine(centerX, centerY - radius, centerX, centerY + radius);
                gc.drawLine(centerX - radius, centerY, centerX + radius, centerY);
            } else if (horizontal) {
                gc.drawLine(centerX - radius, centerY, centerX + radius, centerY);
            } else {
                // With neither flag set, two horizontal strokes are drawn, spaced further apart
                // for the thick kind 2.
                int gap = (kind == 2) ? 2 : 1;
                gc.drawLine(centerX - radius, centerY - gap, centerX + radius, centerY - gap);
                gc.drawLine(centerX - radius, centerY + gap + 1, centerX + radius, centerY + gap + 1);
            }
        } finally {
            // Restored in finally so a failing draw call still leaves the caller's line width
            // unchanged.
            gc.setLineWidth(lineWidth);
        }
    }

    /**
     * Lanes are 7 pixels apart with a 1-pixel start offset: lane 0 maps to 1, lane 3 to 22.
     */
    public static int laneX(int lane) {
        return 7 * lane + 1;
    }

    protected static int expandRight(int value) {
        return value + 1;
    }

    protected static int shrinkBy3(int value) {
        return value - 3;
    }

    protected static int shrinkBy4(int value) {
        return value - 4;
    }

    protected static boolean drawTruncatedText(org.eclipse.swt.graphics.GC gc, int x, int y, int width, int textWidth, String text, int maxWidth) {
        int saved = GcState.save(gc);
        try {
            // Centering offset that is never negative: width 20 and textWidth 13 give (20 - 13 +
            // 1) / 2 = 4, which is added to the y coordinate when drawing.
            int offset = Math.max(0, (width - textWidth + 1) / 2);
            String clipped = text;
            // Strings of two characters or fewer are never shortened, however wide they are.
            boolean truncated = text.length() > 2 && gc.stringExtent(clipped).x > maxWidth;
            if (truncated) {
                // Binary search for the number of removed characters so that the text fits.
                int low = 0, high = text.length() - 1;
                // Removing high characters fits within maxWidth, or high is still the first guess
                // of length - 1, while removing low does not fit; an exact fit stops the search
                // early.
                while (high - low > 1) {
                    int mid = (low + high) / 2;
                    int extent = gc.stringExtent(ellipsize(text, mid)).x;
                    if (extent == maxWidth) {
                        high = mid; break;
                    } else if (extent < maxWidth) {
                        high = mid;
                    } else {
                        low = mid;
                    }
                }
                // Uses high, the smallest removal count found to fit, so as much of the text as
                // possible is kept.
                clipped = ellipsize(text, high);
            }
            // Drawn with a transparent background; the GC state saved above is restored in
            // finally.
            gc.drawString(clipped, x, expandRight(y) + offset, true);
            return truncated;
        } finally { GcState.restore(gc, saved); }
    }

    protected static int clampedTextWidth(String text, org.eclipse.swt.graphics.GC gc, int maxWidth) {
        return Math.min(gc.stringExtent(text).x, maxWidth);
    }

    /**
     * Null-tolerant variant: nothing is drawn when both values are null, and a non-null value
     * counts as set only when it is positive, so 0 acts like an absent stroke.
     */
    protected static void drawJunction(int x, int y, int width, int height, int kind, @NotNull Color color, @Nullable Integer vertical, @Nullable Integer horizontal, org.eclipse.swt.graphics.GC gc) {
        if (vertical == null && horizontal == null) return;
        drawJunction(x, y, width, height, kind, color, vertical != null && vertical > 0, horizontal != null && horizontal > 0, gc);
    }

    protected GraphElement(@NotNull CommitLabelPainter colorSet, int maxWidth) {
        // -1 marks a position that is not yet set; getX and getY return it until setBounds or setY
        // is called.
        this.x = -1; this.y = -1;
        this.colorSet = colorSet;
        this.maxWidth = maxWidth;
    }

    protected int textWidth(String text, org.eclipse.swt.graphics.GC gc) {
        return clampedTextWidth(text, gc, this.maxWidth);
    }

    protected boolean drawText(org.eclipse.swt.graphics.GC gc, int x, int y, int width, int height, String text) {
        return drawTruncatedText(gc, x, y, width, height, text, this.maxWidth);
    }

    @Nullable
    protected final Color getTextColor(@Nullable CellStyle style) {
        // Null when no style is given; otherwise the style's font picks the color from the
        // painter, taking the highlighted flag into account.
        return style != null ? style.font.getTextColor(this.colorSet, style.highlighted) : null;
    }

    public final int getX() { return this.x; }

    public final int getWidth() { return this.width; }

    protected final void setBounds(int x, int width) { this.x = x; this.width = width; }

    public final int getY() { return this.y; }

    protected final void setY(int y) { this.y = y; }

    protected final CommitLabelPainter getColorSet() { return this.colorSet; }

    protected final int getMaxWidth() { return this.maxWidth; }

    /**
     * Removes length characters around the middle and puts "..." in their place: for "abcdefghij"
     * and length 4, half is 2, so it keeps substring(0, 3) and substring(7), giving "abc...hij".
     */
    private static String ellipsize(String text, int length) {
        int total = text.length(), half = length / 2;
        return text.substring(0, total / 2 - half) + "..." + text.substring(total / 2 + (length - half));
    }

}
