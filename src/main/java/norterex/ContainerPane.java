/*
 * Stacks child controls in one composite and swaps which one is shown through a stack layout.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A composite that shows one of its children at a time, filling it. */
public final class ContainerPane extends Composite {
    private final StackLayout layout = new StackLayout();

    public ContainerPane(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        setLayout(layout);
    }

    public void show(@NotNull Control control) {
        // The previous top control is hidden unless it is the same control or already disposed, as
        // setVisible on a disposed widget throws.
        if (layout.topControl != null && layout.topControl != control && !layout.topControl.isDisposed()) {
            layout.topControl.setVisible(false);
        }
        layout.topControl = control;
        control.setVisible(true);
        layout(true);
    }
}
