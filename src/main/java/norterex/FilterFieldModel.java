package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The widgets of a filter field: a search text in its own composite, and the control that the Down
 * key moves the focus to.
 */
public final class FilterFieldModel {
    @Nullable
    private Composite control;
    @Nullable
    private Control relativeTo;

    public static FilterFieldModel create() {
        return new FilterFieldModel();
    }

    /**
     * Creates the field; first is its control, second its FilterTextField.
     */
    public ChangeBatch<Control, FilterTextField> createField(@NotNull String message, int width, @NotNull Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        Text text = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        text.setMessage(message);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = width;
        text.setLayoutData(data);
        text.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ARROW_DOWN && relativeTo != null && !relativeTo.isDisposed()) {
                relativeTo.setFocus();
            }
        });
        this.control = composite;
        return new ChangeBatch<>(composite, new FilterTextField(text));
    }

    public void setRelativeTo(@Nullable Control relativeTo) {
        this.relativeTo = relativeTo;
    }

    public Control getControl() {
        return control;
    }
}
