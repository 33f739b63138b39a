package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out the panes of a side-by-side view in one row, in the order they are added, each at the full height: the
 * outer controls (rulers, the connector strip) at their own width, the inner ones (the texts, the sides) sharing the
 * width left by their weights. The call order gives the mirrored order of the left and right side.
 */
final class WeightedRowLayout extends Layout {
    private final List<Control> controls = new ArrayList<>();
    private final List<Integer> weights = new ArrayList<>();
    private int weight = 1;

    @NotNull
    static WeightedRowLayout of(@NotNull Composite composite) {
        final WeightedRowLayout layout = new WeightedRowLayout();
        composite.setLayout(layout);
        return layout;
    }

    /** The share of the spare width that the inner controls added from now on take. */
    void setWeight(int weight) {
        this.weight = weight;
    }

    void addFirst(@NotNull Control control) {
        addOuter(control);
    }

    void addLast(@NotNull Control control) {
        addInner(control);
    }

    void addOuter(@NotNull Control control) {
        controls.add(control);
        weights.add(0);
    }

    void addInner(@NotNull Control control) {
        controls.add(control);
        weights.add(weight);
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        int width = 0;
        int height = 0;
        for (Control control : controls) {
            final Point size = control.computeSize(SWT.DEFAULT, hHint, flushCache);
            width += size.x;
            height = Math.max(height, size.y);
        }
        return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        final Rectangle area = composite.getClientArea();
        int fixed = 0;
        int total = 0;
        for (int i = 0; i < controls.size(); i++) {
            if (weights.get(i) == 0) {
                fixed += controls.get(i).computeSize(SWT.DEFAULT, area.height, flushCache).x;
            }
            total += weights.get(i);
        }
        final int spare = Math.max(0, area.width - fixed);
        int x = area.x;
        int shared = 0;
        int used = 0;
        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            final int w = weights.get(i);
            final int width;
            if (w == 0) {
                width = control.computeSize(SWT.DEFAULT, area.height, flushCache).x;
            }
            else {
                // the last inner control takes what rounding left
                shared += w;
                width = shared == total ? spare - used : spare * w / total;
                used += width;
            }
            control.setBounds(x, area.y, Math.max(0, width), area.height);
            x += Math.max(0, width);
        }
    }
}
