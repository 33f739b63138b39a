package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangePair;

/**
 * The strip between a side pane and the merge pane: each change pair drawn as a band from its lines on the one side to
 * its lines on the other, coloured by its state; clicking a band hands its pair to the handler (in {@link Event#data}).
 */
public final class Gutter extends Canvas {
    /** One pair's band: its lines [start, end) in the pane on the left and on the right of the gutter. */
    record Band(@NotNull ChangePair pair, @NotNull BlockStatus status, int leftStart, int leftEnd, int rightStart, int rightEnd) {
    }

    @NotNull
    private final Renderer renderer;
    @Nullable
    private GutterBounds left;
    @Nullable
    private GutterBounds right;
    @NotNull
    private List<Band> bands = List.of();
    @Nullable
    private ChangePair current;

    public Gutter(@NotNull Renderer renderer, @NotNull Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.renderer = renderer;
        addListener(SWT.Paint, e -> paint(e.gc));
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(wHint == SWT.DEFAULT ? 36 : wHint, hHint == SWT.DEFAULT ? 100 : hHint);
    }

    public void bind(@NotNull GutterBounds left, @NotNull GutterBounds right) {
        this.left = left;
        this.right = right;
        left.onMove(this::redraw);
        right.onMove(this::redraw);
    }

    void setBands(@NotNull List<Band> bands, @Nullable ChangePair current) {
        this.bands = List.copyOf(bands);
        this.current = current;
        redraw();
    }

    /** The handler gets a MouseUp with the clicked band's pair as data. */
    public void setHandler(@NotNull Listener handler) {
        addListener(SWT.MouseUp, e -> {
            final Band band = bandAt(e.y);
            if (band != null && e.button == 1) {
                final Event event = new Event();
                event.widget = this;
                event.type = SWT.MouseUp;
                event.data = band.pair();
                handler.handleEvent(event);
            }
        });
    }

    @Nullable
    Band bandAt(int y) {
        for (Band band : bands) {
            final int[] ys = ys(band);
            if (ys != null && y >= Math.min(ys[0], ys[2]) - 2 && y <= Math.max(ys[1], ys[3]) + 2) {
                return band;
            }
        }
        return null;
    }

    // the band's top and bottom on the left and on the right, in this control's coordinates
    @Nullable
    private int[] ys(@NotNull Band band) {
        if (left == null || right == null || isDisposed()) {
            return null;
        }
        final int origin = toDisplay(0, 0).y;
        return new int[]{left.lineTop(band.leftStart()) - origin, left.lineTop(band.leftEnd()) - origin,
                         right.lineTop(band.rightStart()) - origin, right.lineTop(band.rightEnd()) - origin};
    }

    private void paint(@NotNull GC gc) {
        final int width = getClientArea().width;
        gc.setAntialias(SWT.ON);
        for (Band band : bands) {
            final int[] ys = ys(band);
            if (ys == null) {
                continue;
            }
            final int[] shape = {0, ys[0], width, ys[2], width, Math.max(ys[3], ys[2] + 1), 0, Math.max(ys[1], ys[0] + 1)};
            if (renderer.getBlockBackground(band.status()) != null) {
                gc.setBackground(renderer.getBlockBackground(band.status()));
                gc.fillPolygon(shape);
            }
            gc.setForeground(band.pair() == current ? renderer.getCurrentBlockBorder() : renderer.getBlockBorder(band.status()));
            gc.drawPolygon(shape);
        }
    }
}
