package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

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
}
