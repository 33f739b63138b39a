/*
 * Base class for graph labels that draw a named reference onto an SWT GC. Each label keeps a
 * ChangeInfo style, its text and an optional CellStyle context. Every color getter returns null
 * when the context is null, and subclasses skip painting unless the colors they need are present.
 * The static helpers draw rounded boxes, plain boxes, a gradient edge and a tag label; each one
 * sets the GC colors it uses before drawing. Subclasses store the result of their last drawText
 * call in selected, and paintTo reads that flag to decide whether to emit the label text.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRefLabel extends GraphElement {

    private final ChangeInfo style;
    private final String label;
    private final CellStyle context;
    /**
     * Holds the value returned by the subclass's last drawText call in paint; paintTo appends the
     * label only while it is true.
     */
    protected boolean selected;

    protected AbstractRefLabel(@NotNull ChangeInfo style, @NotNull String label,
                               @NotNull CommitLabelPainter owner, @Nullable CellStyle context, int commitColumn) {
        super(owner, commitColumn);
        this.style = style;
        this.label = label;
        this.context = context;
    }

    protected final @Nullable Color getStyleColor() {
        return getColor(style);
    }

    protected final @Nullable Color getColor(ChangeInfo style) {
        // Without a context there is nothing to resolve against, so the result is null; otherwise
        // the context font maps the given style to a color using the color set and the context's
        // highlighted flag.
        return context != null ? context.font.getColor(getColorSet(), style, context.highlighted) : null;
    }

    protected final @Nullable Color getHighlightColor() {
        // The highlighted argument comes from hasMatchingRef, so the border is highlighted only
        // when the context's decoration drawer is owned by this label's style.
        return context != null ? resolveColor(style, context.font, hasMatchingRef()) : null;
    }

    /**
     * Overridable hook: the base version passes null as the second style, and ComparisonRefLabel
     * overrides it to pass its other style.
     */
    protected @Nullable Color resolveColor(@NotNull ChangeInfo style, @NotNull GraphColors font,
                                           boolean highlighted) {
        return font.getBorderColor(style, null, highlighted);
    }

    protected final @Nullable Color getShadowColor() {
        // The default color is blended toward the text color with alpha 0.47 only when
        // hasMatchingRef holds; otherwise it is returned unchanged.
        return context != null ? getDimmedColor(context.font.getDefaultColor(), 0.47) : null;
    }

    public final @NotNull ChangeInfo getStyle() {
        return style;
    }

    protected final String getLabel() {
        return label;
    }

    protected final @NotNull String getDisplayLabel() {
        // Binary styles show the label as is, and every other style gets a "~ " prefix, so "main"
        // is displayed as "~ main".
        return style.isBinary() ? label : "~ " + label;
    }

    protected final boolean isActive() {
        return style.isActive();
    }

    protected final @Nullable CellStyle getContext() {
        return context;
    }

    public final void paintTo(RichTextSink sink) {
        // When the style matches the sink, nothing is appended, even if the label is selected.
        if (style.matches(sink)) return;
        if (selected) {
            sink.appendText(label);
        }
    }

    private boolean hasMatchingRef() {
        // Each link in the chain is null-checked first, so a missing decoration or drawer gives
        // false instead of failing.
        return context != null && context.decoration != null && context.decoration.getDrawer() != null &&
                Objects.equals(context.decoration.getDrawer().getOwner(), style);
    }

    /**
     * Blends {@code sourceColor} toward the context's text color if {@link #hasMatchingRef()},
     * otherwise returns {@code sourceColor} unchanged.
     */
    private @Nullable Color getDimmedColor(@Nullable Color sourceColor, double alpha) {
        // Callers reach this only after checking that the context is non-null (getShadowColor does
        // so), so the assertion states a precondition and is not a runtime branch.
        CellStyle style = Check.assertNotNull(context);
        if (hasMatchingRef() && sourceColor != null) {
            return ColorUtil.blend(sourceColor, getTextColor(style), alpha);
        }
        return sourceColor;
    }

    protected static int getRadius(int height) {
        return Corners.radiusFor(height);
    }

    protected static void fillRoundedBox(int x, int xx, int y, int height, int radius, Color borderColor, GC gc) {
        gc.setBackground(borderColor);
        // Width is the span xx - x, so x=10 and xx=50 give a 40-pixel box; it is one pixel taller
        // than the outline drawn by drawRoundedBox for the same height.
        gc.fillRoundRectangle(x, y, xx - x, height + 1, radius, radius);
    }

    protected static void drawRoundedBox(int x, int xx, int y, int height, int radius, int borderWidth, Color borderColor, GC gc) {
        gc.setForeground(borderColor);
        gc.drawRoundRectangle(x, y, xx - x, height, radius, radius);
        if (borderWidth > 1) {
            // A second outline, inset by one pixel on every side, thickens the border; its radius
            // shrinks by 2 to follow the inner curve (8 becomes 6), and a zero radius stays
            // square.
            int r = radius > 0 ? radius - 2 : radius;
            gc.drawRoundRectangle(x + 1, y + 1, xx - x - 2, height - 2, r, r);
        }
    }

    protected static void fillBox(int x, int y, int height, int width, GC gc, Color borderColor) {
        // The third argument is the box width as callers pass it (for example an arrow or
        // separator cell width), so it must be positive.
        Check.assertTrue(height > 0);
        gc.setBackground(borderColor);
        // The third parameter becomes the rectangle width and the fourth plus one its height,
        // matching how callers pass a cell width and then the row height.
        gc.fillRectangle(x, y, height, width + 1);
    }

    /**
     * Draws an edge in gradient from {@code sourceColor} near the text to the given {@code edgeColor}.
     */
    protected static void drawGradientEdge(
            int x, int y, int xx, int xw, int height, double sourceA, double sourceB,
            int gradientWidth, Color edgeColor, Color sourceColor, GC gc
    ) {
        // The gradient runs over the last gradientWidth pixels of both the top edge (length xx)
        // and the bottom edge (length xw), so it cannot be longer than either edge.
        Check.assertTrue(gradientWidth <= xx);
        Check.assertTrue(gradientWidth <= xw);
        int bottom = y + height;
        int roundHeight = getRadius(height);

        int dy = roundHeight / 2;
        // dy is half the corner size, so the straight left line stops where the arcs begin; the
        // blend weight is sourceA when the source color is brighter than the edge color and
        // sourceB otherwise.
        double alpha = ColorKeys.isBrighter(sourceColor, edgeColor) ? sourceA : sourceB;
        Color gradientEdgeColor = ColorUtil.blend(sourceColor, edgeColor, alpha);
        gc.setForeground(gradientEdgeColor);

        int saveLineWidth = gc.getLineWidth();
        // Line width and antialias are saved here and restored in finally; the foreground is then
        // set to edgeColor rather than back to its prior value, and the blended color is disposed
        // once drawing ends.
        int saveAntialias = ColorKeys.enableAntialias(gc);
        try {
            gc.setLineWidth(1);

            // Draws the left side and two quarter arcs (top-left from 90 degrees, bottom-left from
            // 180 degrees), then solid top and bottom lines that end where one-pixel horizontal
            // gradients from the foreground to the current background take over.
            gc.drawLine(x, y + dy, x, y + height - dy);
            gc.drawArc(x, y, roundHeight, roundHeight, 90, 90);
            gc.drawArc(x, bottom - roundHeight, roundHeight, roundHeight, 180, 90);
            gc.drawLine(x + dy, y, x + xx - gradientWidth, y);
            gc.fillGradientRectangle(x + xx - gradientWidth, y, gradientWidth, 1, false);
            gc.drawLine(x + dy, bottom, x + xw - gradientWidth, bottom);
            gc.fillGradientRectangle(x + xw - gradientWidth, bottom, gradientWidth, 1, false);
        } finally {
            ColorKeys.restoreAntialias(gc, saveAntialias);
            gc.setLineWidth(saveLineWidth);
            gc.setForeground(edgeColor);
            gradientEdgeColor.dispose();
        }
    }

    public static int drawTagLabel(int x, int y, int height, GC gc, String name,
                                   @Nullable Color fill, @Nullable Color border, Color text,
                                   int maxWidth, int priority) {
        int labelWidth = clampedTextWidth(name, gc, maxWidth);
        int labelHeight = gc.getFontMetrics().getHeight();

        // Text is padded by priority*2 on each side: with width 40 and priority 1, the text starts
        // at x+2 and x advances by 44.
        int labelX = x + priority * 2;
        x += labelWidth + priority * 2 * 2;

        int rectHeight = shrinkBy3(height);
        // The box is drawn only when both colors are given; note that the border color fills it
        // and the fill color outlines it, with the outline width set by priority.
        if (fill != null && border != null) {
            int rightEdge = expandRight(y);
            int radius = getRadius(rectHeight);

            fillRoundedBox(x - labelWidth - priority * 2 * 2, x, rightEdge, rectHeight, radius, border, gc);
            drawRoundedBox(x - labelWidth - priority * 2 * 2, x, rightEdge, rectHeight, radius, priority, fill, gc);
        }

        // The caller's foreground is restored even if the text drawing throws; the returned x is
        // the right edge of the padded box.
        Color oldFore = gc.getForeground();
        try {
            gc.setForeground(text);
            drawTruncatedText(gc, labelX, y, rectHeight, labelHeight, name, maxWidth);
        } finally {
            gc.setForeground(oldFore);
        }
        return x;
    }
}
