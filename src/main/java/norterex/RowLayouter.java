/*
 * Sets a horizontal SWT RowLayout on a composite, with no margins and with controls centred
 * vertically. Controls appear in their parent's child order. add does not place a control itself;
 * it only turns the gaps requested since the last add into an empty composite put just before that
 * control.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Lays controls out side by side in a composite, with gaps where asked. */
public final class RowLayouter {
    /**
     * In pixels. Two addGap calls in a row give a 32-pixel gap before the next control.
     */
    private static final int GAP = 16;

    private final RowLayout layout;
    private int pendingGap;

    private RowLayouter(@NotNull Composite composite) {
        layout = new RowLayout(SWT.HORIZONTAL);
        layout.marginLeft = layout.marginRight = layout.marginTop = layout.marginBottom = 0;
        layout.center = true;
        composite.setLayout(layout);
    }

    @NotNull
    public static RowLayouter create(@NotNull Composite composite) {
        return new RowLayouter(composite);
    }

    @NotNull
    public RowLayouter add(@NotNull RadioButton button) {
        return add(button.getControl());
    }

    @NotNull
    public RowLayouter add(@NotNull Control control) {
        if (pendingGap > 0) {
            // the gap as an empty space before the control
            final Composite gap = new Composite(control.getParent(), SWT.NONE);
            // The gap takes its width from the pending total and a height of 1, so it widens the
            // row without making it taller.
            gap.setLayoutData(new RowData(pendingGap, 1));
            // RowLayout follows child order, so the spacer must come right before the control to
            // sit to its left.
            gap.moveAbove(control);
            // Resetting ensures that each requested gap is used once.
            pendingGap = 0;
        }
        return this;
    }

    @NotNull
    public RowLayouter addGap() {
        // Gaps add up and stay pending until a control is added.
        pendingGap += GAP;
        return this;
    }
}
