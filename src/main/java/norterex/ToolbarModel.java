package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.jetbrains.annotations.NotNull;

/** The tool bar in a content's tool bar area; its items are added by the models that show through them. */
final class ToolbarModel {
    @NotNull
    private final ToolBar items;

    private ToolbarModel(@NotNull ToolBar items) {
        this.items = items;
    }

    @NotNull
    static ToolbarModel of(@NotNull Composite area) {
        return new ToolbarModel(new ToolBar(area, SWT.FLAT | SWT.RIGHT));
    }

    @NotNull
    ToolBar getItems() {
        return items;
    }
}
