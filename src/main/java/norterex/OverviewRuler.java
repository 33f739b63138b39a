/*
 * Paints a background, then one stripe per range, each coloured by the `LineColorSource`.
 * `setData` supplies the ranges, the source and the line count, and `setRange` marks which indexes
 * are in view. Painting and clicking both get their rectangles from `stripeBounds`, so a click
 * hits exactly what was drawn. Nothing but the background shows until `setData` gives a list, a
 * source and a positive line count.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

/**
 * A narrow bar beside a text pane with a stripe for each change range, placed by its lines (end
 * exclusive) in the whole text. The ranges from index start to end (exclusive), those in view, fill the bar's width;
 * the others are inset. A click on a stripe goes to the click handler.
 */
public class OverviewRuler extends Canvas {
    /**
     * This is the preferred width when layout gives no width hint.
     */
    private static final int WIDTH = 10;
    private static final int INSET = 2;

    private int lineCount;
    @Nullable private List ranges;
    @Nullable private LineColorSource source;
    @Nullable private StripeClickListener clickHandler;
    private int rangeStart;
    private int rangeEnd;

    public OverviewRuler(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseUp, this::click);
    }

    public void setData(int lineCount, @Nullable List ranges, @Nullable LineColorSource source) {
        this.lineCount = lineCount;
        this.ranges = ranges;
        this.source = source;
        // New data resets the in-view range to empty, so every stripe is inset until `setRange` is
        // called.
        rangeStart = rangeEnd = 0;
        redraw();
    }

    public void setRange(int start, int end) {
        // The ruler repaints only when the range actually changes.
        if (start != rangeStart || end != rangeEnd) {
            rangeStart = start;
            rangeEnd = end;
            redraw();
        }
    }

    public void setClickHandler(@Nullable StripeClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The preferred height is 0 without a hint, so the parent layout must stretch the ruler.
        return new Point(wHint == SWT.DEFAULT ? WIDTH : wHint, hHint == SWT.DEFAULT ? 0 : hHint);
    }

    private Rectangle stripeBounds(int index, Rectangle area) {
        final Object range = ranges.get(index);
        final int top = area.height * source.getStripeStart(range) / lineCount;
        final int bottom = area.height * source.getStripeEnd(range) / lineCount;
        final int inset = index >= rangeStart && index < rangeEnd ? 0 : INSET;
        // Every stripe is at least 2 pixels tall, so a one-line range in a long text stays visible
        // and clickable.
        return new Rectangle(inset, top, area.width - 2 * inset, Math.max(2, bottom - top));
    }

    private void paint(Event event) {
        final GC gc = event.gc;
        final Rectangle area = getClientArea();
        gc.setBackground(getBackground());
        gc.fillRectangle(area);
        // This guard also keeps `stripeBounds` from dividing by a zero line count.
        if (ranges == null || source == null || lineCount <= 0) {
            return;
        }
        final Color defaultColor = getForeground();
        for (int i = 0; i < ranges.size(); i++) {
            gc.setBackground(source.getStripeColorOf(ranges.get(i), defaultColor));
            final Rectangle r = stripeBounds(i, area);
            gc.fillRectangle(r);
        }
    }

    private void click(Event event) {
        if (event.button != 1 || clickHandler == null || ranges == null || source == null || lineCount <= 0) {
            return;
        }
        final Rectangle area = getClientArea();
        for (int i = 0; i < ranges.size(); i++) {
            final Rectangle r = stripeBounds(i, area);
            // Stripes are tested in list order, so where stripes overlap the earlier one takes the
            // click.
            if (event.y >= r.y && event.y < r.y + r.height) {
                clickHandler.handleStripeClick((DiffRange) ranges.get(i));
                return;
            }
        }
    }
}
