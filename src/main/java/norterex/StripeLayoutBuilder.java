/*
 * Arranges a composite's children in one horizontal row. of() installs the builder as the
 * composite's layout, and the add calls record controls and pixel gaps in the order they appear on
 * screen. SWT then calls computeSize and layout, which both walk that same list. A second addMain
 * makes the new control the stretching one, while the earlier one stays in the list at its own
 * width.
 */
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

/** Lays out a composite's controls in one row, left to right: controls at their own width, gaps, and the main control taking the width left. */
final class StripeLayoutBuilder extends Layout {
    // a Control, or an Integer gap in pixels
    private final List<Object> items = new ArrayList<>();
    /**
     * The control that stretches; while it is null, every control gets its preferred width and
     * nothing fills the space left over.
     */
    private Control main;

    @NotNull
    public static StripeLayoutBuilder of(@NotNull Composite composite) {
        StripeLayoutBuilder builder = new StripeLayoutBuilder();
        composite.setLayout(builder);
        return builder;
    }

    public void add(@NotNull Control control) {
        items.add(control);
    }

    public void addSpacing(int width) {
        items.add(width);
    }

    public void addMain(@NotNull Control control) {
        main = control;
        items.add(control);
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        int width = 0;
        int height = 0;
        for (Object item : items) {
            if (item instanceof Control control) {
                // The height hint is passed through, so the row is as wide as all widths and gaps
                // together and as tall as its tallest control; the main control counts at its
                // preferred width here.
                Point size = control.computeSize(SWT.DEFAULT, hHint, flushCache);
                width += size.x;
                height = Math.max(height, size.y);
            } else {
                width += (Integer) item;
            }
        }
        // A given hint wins over the measured value: a wHint of 300 with contents measuring 420
        // reports 300.
        return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        // First pass: sum the widths of every item but the main control, measured against the
        // client area's height.
        int fixed = 0;
        for (Object item : items) {
            if (item != main) {
                fixed += item instanceof Control control ? control.computeSize(SWT.DEFAULT, area.height, flushCache).x : (Integer) item;
            }
        }
        int x = area.x;
        for (Object item : items) {
            if (item instanceof Control control) {
                // The main control takes what is left, clamped at zero: in a 500 px area with 120
                // px of other items it is 380 px wide; if the others take 600 px it gets 0 and the
                // later items run past the right edge.
                int width = control == main ? Math.max(0, area.width - fixed) : control.computeSize(SWT.DEFAULT, area.height, flushCache).x;
                control.setBounds(x, area.y, width, area.height);
                x += width;
            } else {
                // A gap only moves the next control to the right.
                x += (Integer) item;
            }
        }
    }
}
