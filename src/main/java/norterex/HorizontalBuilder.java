/*
 * Collects controls and the gaps requested between them; build moves each control into a new child
 * composite whose grid has one column per control, so they sit in one row. Gap calls add up until
 * the next add, which stores the sum as that control's left indent.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Lines up controls of a composite from left to right, with gaps where asked; {@link #build} moves them
 * into a new child composite and returns it, for placing the line as one cell of another layout.
 */
public final class HorizontalBuilder {
    private static final int GAP = 8;
    private static final int LARGE_GAP = 24;

    private final Composite composite;
    private final List<Control> controls = new ArrayList<>();
    private final List<Integer> gapsBefore = new ArrayList<>();
    /**
     * Sum of the gap and largeGap calls since the last add; every add resets it, so a gap after
     * the last control is never used.
     */
    private int pendingGap;

    private HorizontalBuilder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    public static HorizontalBuilder create(@NotNull Composite composite) {
        return new HorizontalBuilder(composite);
    }

    @NotNull
    public HorizontalBuilder add(@NotNull Control control) {
        controls.add(control);
        // The first control gets no indent even after a gap; add(a).gap().largeGap().add(b) gives
        // b an indent of 8 + 24 = 32.
        gapsBefore.add(controls.size() > 1 ? pendingGap : 0);
        pendingGap = 0;
        return this;
    }

    @NotNull
    public HorizontalBuilder add(@NotNull CheckBoxField field) {
        return add(field.getControl());
    }

    @NotNull
    public HorizontalBuilder gap() {
        pendingGap += GAP;
        return this;
    }

    @NotNull
    public HorizontalBuilder largeGap() {
        pendingGap += LARGE_GAP;
        return this;
    }

    @NotNull
    public Control build() {
        final Composite line = new Composite(composite, SWT.NONE);
        // At least one column, so build without controls still yields an empty composite; zero
        // margins keep the line flush with its cell.
        final GridLayout layout = new GridLayout(Math.max(1, controls.size()), false);
        layout.marginWidth = layout.marginHeight = 0;
        line.setLayout(layout);
        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            // Controls are reparented in list order, so the grid fills its columns left to right
            // in the order they were added.
            control.setParent(line);
            final GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
            data.horizontalIndent = gapsBefore.get(i);
            control.setLayoutData(data);
        }
        return line;
    }
}
