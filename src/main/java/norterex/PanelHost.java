package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The composite a pane of the standard window builds itself into: a child of the pane's place in the ViewLayout. */
public final class PanelHost {
    @NotNull
    private final Composite control;

    public PanelHost(@NotNull Composite parent) {
        control = WidgetSetup.createComposite(parent);
    }

    @NotNull
    public Composite getControl() {
        return control;
    }

    /** Attaches the pane's handler: it runs when the host is resized, and now; {@code focus} (if any) takes the focus then. */
    public void attach(@Nullable Control focus, @NotNull Listener handler) {
        control.addListener(SWT.Resize, handler);
        handler.handleEvent(null);
        if (focus != null) {
            focus.setFocus();
        }
    }
}
