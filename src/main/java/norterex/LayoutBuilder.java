package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Lays out a composite's fields in rows: the label in the first column, the field filling the second. */
public final class LayoutBuilder {
    private final Composite composite;

    private LayoutBuilder(@NotNull Composite composite) {
        this.composite = composite;
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
    }

    @NotNull
    public static LayoutBuilder create(@NotNull Composite composite) {
        return new LayoutBuilder(composite);
    }

    @NotNull
    public LayoutBuilder add(@NotNull PasswordField field) {
        field.label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = field.widthHint;
        field.text.setLayoutData(data);
        return this;
    }

    /** A row across both columns that takes the height left over. */
    @NotNull
    public LayoutBuilder fill(@NotNull Control control) {
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        return this;
    }

    /** A row across both columns at the control's own height. */
    @NotNull
    public LayoutBuilder add(@NotNull Control control) {
        control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return this;
    }
}
