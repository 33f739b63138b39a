package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The working-tree view's place in the sidebar, showing its panel. */
public final class WtDirHost {
    private final StackPanel composite;

    public WtDirHost(@NotNull Composite parent) {
        composite = new StackPanel(parent);
    }

    @NotNull
    public Composite getComposite() {
        return composite;
    }

    public void setPanel(@NotNull StackPanel panel) {
        composite.show(panel);
    }
}
