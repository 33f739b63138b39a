package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** A horizontal line between the parts of a panel. */
public final class BorderLine {
    private BorderLine() {
    }

    @NotNull
    public static Control create(@NotNull Composite parent) {
        return new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    }
}
