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
 * Lays out a composite's controls side by side in one row, left to right, each centred vertically: controls at their own
 * width, fixed gaps, and fills (a control or an empty spacer) that share the spare width, pushing what follows to the right.
 */
final class SideLayout extends Layout {
    private static final int SPACE = 6;

    // a Control at its own width, or an Entry
    private final List<Object> items = new ArrayList<>();

    private record Entry(Control fill, int gap) {
    }

    @NotNull
    static SideLayout create(@NotNull Composite composite) {
        final SideLayout layout = new SideLayout();
        composite.setLayout(layout);
        return layout;
    }

    void add(@NotNull Control control) {
        items.add(control);
    }

    /** The control takes the spare width. */
    void addFill(@NotNull Control control) {
        items.add(new Entry(control, 0));
    }

    /** A fixed gap. */
    void addSpace() {
        items.add(new Entry(null, SPACE));
    }

    /** An empty fill: the controls after it go to the right. */
    void addSpacer() {
        items.add(new Entry(null, 0));
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        int width = 0;
        int height = 0;
        for (Object item : items) {
            final Control control = item instanceof Control c ? c : ((Entry) item).fill();
            if (control != null) {
                final Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
                width += size.x;
                height = Math.max(height, size.y);
            }
            else {
                width += ((Entry) item).gap();
            }
        }
        return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        final Rectangle area = composite.getClientArea();
        int fixed = 0;
        int fills = 0;
        for (Object item : items) {
            if (item instanceof Control control) {
                fixed += control.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x;
            }
            else if (((Entry) item).gap() > 0) {
                fixed += ((Entry) item).gap();
            }
            else {
                fills++;
            }
        }
        final int spare = Math.max(0, area.width - fixed);
        int x = area.x;
        int fillIndex = 0;
        for (Object item : items) {
            final Entry entry = item instanceof Entry e ? e : null;
            final int width;
            if (entry == null) {
                width = ((Control) item).computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).x;
            }
            else if (entry.gap() > 0) {
                width = entry.gap();
            }
            else {
                // the spare width shared out, the remainder to the first fills
                width = spare / fills + (fillIndex++ < spare % fills ? 1 : 0);
            }
            final Control control = entry == null ? (Control) item : entry.fill();
            if (control != null) {
                final int height = Math.min(area.height, control.computeSize(width, SWT.DEFAULT, flushCache).y);
                control.setBounds(x, area.y + (area.height - height) / 2, width, height);
            }
            x += width;
        }
    }
}
