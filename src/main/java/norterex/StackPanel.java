package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A panel that shows one of its child controls at a time. */
public class StackPanel extends Composite {
    private final StackLayout layout = new StackLayout();

    public StackPanel(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        setLayout(layout);
    }

    @Nullable
    public Control getShown() {
        return layout.topControl;
    }

    /** Shows the child, or nothing when null. */
    public void show(@Nullable Control control) {
        layout.topControl = control;
        layout(true);
    }
}
