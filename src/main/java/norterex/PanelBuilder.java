package norterex;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The panel a view's table is made in, filling the place its parent gives it. */
public final class PanelBuilder {
    @NotNull
    private final Composite composite;

    private PanelBuilder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    public static PanelBuilder of(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        composite.setLayout(new FillLayout());
        return new PanelBuilder(composite);
    }

    @NotNull
    public Composite getComposite() {
        return composite;
    }
}
