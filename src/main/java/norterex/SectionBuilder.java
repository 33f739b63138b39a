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
 * Stacks controls of a composite from top to bottom, each as wide as the composite, with gaps where
 * asked. {@link #build} instead moves the stacked controls into a new child composite and returns
 * it, for placing the stack as one cell of another layout.
 */
public final class SectionBuilder {
    private static final int GAP = 8;

    private final Composite composite;
    private final List<Control> controls = new ArrayList<>();
    private final List<Integer> gapsBefore = new ArrayList<>();
    private int pendingGap;

    private SectionBuilder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    public static SectionBuilder create(@NotNull Composite composite) {
        return new SectionBuilder(composite);
    }

    @NotNull
    public SectionBuilder add(@NotNull Control control) {
        controls.add(control);
        gapsBefore.add(controls.size() > 1 ? pendingGap : 0);
        pendingGap = 0;
        if (!(composite.getLayout() instanceof GridLayout)) {
            composite.setLayout(createLayout());
        }
        control.setLayoutData(createData(gapsBefore.getLast()));
        composite.layout(true);
        return this;
    }

    @NotNull
    public SectionBuilder add(@NotNull ComboField field) {
        return add(field.getControl());
    }

    /** Puts the control at the top, as wide as the composite. */
    @NotNull
    public SectionBuilder setHeader(@NotNull Control control) {
        return add(control);
    }

    /** Puts the control below the others, taking the rest of the composite's height. */
    @NotNull
    public SectionBuilder setContent(@NotNull Control control) {
        add(control);
        final GridData data = (GridData) control.getLayoutData();
        data.verticalAlignment = SWT.FILL;
        data.grabExcessVerticalSpace = true;
        composite.layout(true);
        return this;
    }

    @NotNull
    public SectionBuilder addControl(@NotNull Control control) {
        return add(control);
    }

    @NotNull
    public SectionBuilder addField(@NotNull CheckBoxField field) {
        return add(field.getControl());
    }

    @NotNull
    public SectionBuilder addCheckBox(@NotNull CheckBoxField field) {
        return addField(field);
    }

    /** A line across the composite. */
    @NotNull
    public SectionBuilder addSeparator() {
        return add(new org.eclipse.swt.widgets.Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL));
    }

    @NotNull
    public SectionBuilder addSpacing() {
        return gap();
    }

    /** Adds the control, sharing the composite's spare height with the other filling ones. */
    @NotNull
    public SectionBuilder addFilling(@NotNull Control control) {
        return setContent(control);
    }

    @NotNull
    public SectionBuilder addGap() {
        return gap();
    }

    @NotNull
    public SectionBuilder gap() {
        pendingGap += GAP;
        return this;
    }

    @NotNull
    public Control build() {
        final Composite section = new Composite(composite, SWT.NONE);
        section.setLayout(createLayout());
        for (int i = 0; i < controls.size(); i++) {
            final Control control = controls.get(i);
            control.setParent(section);
            control.setLayoutData(createData(gapsBefore.get(i)));
        }
        return section;
    }

    @NotNull
    private static GridLayout createLayout() {
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        layout.verticalSpacing = 4;
        return layout;
    }

    @NotNull
    private static GridData createData(int gapBefore) {
        final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.verticalIndent = gapBefore;
        return data;
    }
}
