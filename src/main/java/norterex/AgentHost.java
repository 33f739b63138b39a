package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The agent view's place in the sidebar, showing its panel. */
public final class AgentHost {
    private final StackPanel composite;
    private StackPanel panel;

    public AgentHost(@NotNull Composite parent) {
        composite = new StackPanel(parent);
    }

    @NotNull
    public Composite getComposite() {
        return composite;
    }

    /** The filter is not read yet: no filter menu is set for the agent view (ViewLayout.setFilters has no caller). */
    public void setPanel(@NotNull StackPanel panel, @NotNull ViewFilter filter) {
        this.panel = panel;
        composite.show(panel);
    }

    /** Shows the panel again after the layout's filters changed. */
    public void refresh() {
        composite.show(panel);
    }
}
