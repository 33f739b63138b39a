/*
 * Paints the gutter between two StyledText sides as one filled polygon per change, joining its
 * line span on the left to its span on the right. Each band edge comes from lineY, which converts
 * a line to the canvas's y using the scroll position stored by setLeftTop or setRightTop. When
 * setHighlights has given a list, those bands with their own fill and frame colours are drawn
 * instead of the supplier's ranges. Clicks are hit-tested only against those highlights.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * The strip between the two sides of the side-by-side pane: each change is a band from its lines on the left to its
 * lines on the right, drawn at the two sides' scroll positions (given by setLeftTop/setRightTop).
 */
final class DiffConnector extends Canvas {
    /**
     * The width computeSize asks for when the layout gives no hint.
     */
    private static final int WIDTH = 32;

    @NotNull private final StyledText left;
    @NotNull private final StyledText right;
    @NotNull private final ColorScheme2 colors;
    @NotNull private final Supplier<List> changes;
    private int leftTop;
    private int rightTop;
    /** The changes view's bands in their own colours (ChangesViewBase.updateColors); null: the changes' own. */
    private List<ChangeHighlight> highlights;
    private RangeHandler rangeHandler;

    DiffConnector(@NotNull Composite parent, @NotNull DiffTextView left, @NotNull DiffTextView right, @NotNull ColorScheme2 colors, @NotNull Supplier<List> changes) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.left = left.getStyledText();
        this.right = right.getStyledText();
        this.colors = colors;
        this.changes = changes;
        addListener(SWT.Paint, event -> paint(event.gc));
    }

    void setLeftTop(int topPixel) {
        leftTop = topPixel;
        redraw();
    }

    void setRightTop(int topPixel) {
        rightTop = topPixel;
        redraw();
    }

    /** Repaints the strip at once, after a side moved. */
    @Override
    public void update() {
        // redraw only queues a repaint; super.update then paints it before returning, so the strip
        // keeps pace with a scrolling side.
        redraw();
        super.update();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // A height of 0 leaves the strip's height to the layout.
        return new Point(wHint == SWT.DEFAULT ? WIDTH : wHint, hHint == SWT.DEFAULT ? 0 : hHint);
    }

    private void paint(@NotNull GC gc) {
        final Point size = getSize();
        gc.setBackground(colors.backgroundColor());
        gc.fillRectangle(0, 0, size.x, size.y);
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        if (highlights != null) {
            for (ChangeHighlight highlight : highlights) {
                final int[] band = band(highlight, size);
                gc.setBackground(highlight.fill());
                gc.setForeground(highlight.frame());
                gc.fillPolygon(band);
                gc.drawPolygon(band);
            }
            return;
        }
        final List ranges = changes.get();
        // The supplier's raw list is read as DiffRange; a null list draws nothing.
        for (DiffRange range : (List<DiffRange>) (ranges != null ? ranges : Collections.emptyList())) {
            final int leftStart = lineY(left, leftTop, range.getStart(Side2.LEFT));
            final int leftEnd = lineY(left, leftTop, range.getEnd(Side2.LEFT));
            final int rightStart = lineY(right, rightTop, range.getStart(Side2.RIGHT));
            final int rightEnd = lineY(right, rightTop, range.getEnd(Side2.RIGHT));
            // Skips bands lying wholly above or below the visible strip.
            if (Math.max(leftEnd, rightEnd) < 0 || Math.min(leftStart, rightStart) > size.y) {
                continue;
            }
            // Points clockwise: top left, top right, bottom right, bottom left.
            final int[] band = {0, leftStart, size.x, rightStart, size.x, rightEnd, 0, leftEnd};
            // No lines on the left means an addition and no lines on the right a removal; any
            // other range is drawn as a modification.
            if (range.getLength(Side2.LEFT) == 0) {
                gc.setBackground(colors.rightTint(true));
                gc.setForeground(colors.getAddedColor());
            }
            else if (range.getLength(Side2.RIGHT) == 0) {
                gc.setBackground(colors.leftTint(true));
                gc.setForeground(colors.getRemovedColor());
            }
            else {
                gc.setBackground(colors.changeColor(true));
                gc.setForeground(colors.getModifiedColor());
            }
            gc.fillPolygon(band);
            gc.drawPolygon(band);
        }
    }

    void setHighlights(@NotNull List<ChangeHighlight> highlights) {
        this.highlights = highlights;
        redraw();
    }

    /** A click on a band tells the handler (Ctrl held: reset). */
    void setRangeHandler(@NotNull RangeHandler handler) {
        // The listener is added only on the first call; later calls just replace the handler it
        // reads.
        if (rangeHandler == null) {
            addListener(SWT.MouseUp, event -> {
                if (highlights == null) {
                    return;
                }
                for (ChangeHighlight highlight : highlights) {
                    // A Region is built per highlight for the hit test and disposed at once; the
                    // first band hit wins.
                    final org.eclipse.swt.graphics.Region region = new org.eclipse.swt.graphics.Region();
                    region.add(band(highlight, getSize()));
                    final boolean hit = region.contains(event.x, event.y);
                    region.dispose();
                    if (hit) {
                        // SWT.MOD1 is Ctrl on most platforms and Command on macOS.
                        rangeHandler.rangeClicked(highlight, highlight, (event.stateMask & SWT.MOD1) != 0);
                        return;
                    }
                }
            });
        }
        rangeHandler = handler;
    }

    private int[] band(@NotNull ChangeHighlight highlight, @NotNull Point size) {
        return new int[]{0, lineY(left, leftTop, highlight.left().start()), size.x, lineY(right, rightTop, highlight.right().start()),
                size.x, lineY(right, rightTop, highlight.right().end()), 0, lineY(left, leftTop, highlight.left().end())};
    }

    /** The strip's y of a line's top on a side scrolled to the top pixel (the line after the last one: the text's end). */
    private int lineY(@NotNull StyledText text, int top, int line) {
        final int lineCount = text.getLineCount();
        // getLinePixel is relative to the widget's current scroll, so adding getTopPixel gives the
        // line's document y. A line past the end takes the bottom of the last line.
        final int absolute = line < lineCount ? text.getLinePixel(line) + text.getTopPixel() : text.getLinePixel(lineCount - 1) + text.getTopPixel() + text.getLineHeight();
        final int offset = toControl(text.toDisplay(0, 0)).y;
        // Example: a line at document y 150, a stored top of 100 and a text 20 pixels below the
        // canvas's origin give 150 - 100 + 20 = 70.
        return absolute - top + offset;
    }
}
