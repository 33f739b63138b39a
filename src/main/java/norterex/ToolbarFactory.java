package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The panel of a view's banner host (ViewBuilder) that the view's content is created in. */
final class ToolbarFactory {
    @NotNull private final Composite panel;

    private ToolbarFactory(@NotNull Composite panel) {
        this.panel = panel;
    }

    @NotNull
    static ToolbarFactory create(@NotNull Composite host) {
        return new ToolbarFactory(WidgetSetup.createComposite(host));
    }

    @NotNull
    Composite getPanel() {
        return panel;
    }
}
