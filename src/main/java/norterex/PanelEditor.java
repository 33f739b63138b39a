package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The header row of a files tab: a "View" drop-down whose menu the tab fills (what the files pane lists). */
final class PanelEditor {
    @NotNull
    private final ToolBar toolBar;
    @Nullable
    private ToolbarContributor contributor;

    PanelEditor(@NotNull Composite parent, @NotNull RowModel row) {
        toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        final ToolItem view = new ToolItem(toolBar, SWT.DROP_DOWN);
        view.setText("View");
        view.addListener(SWT.Selection, e -> {
            final Rectangle bounds = view.getBounds();
            final org.eclipse.swt.graphics.Point at = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
            ContextMenus.show(this::fillMenu, at.x, at.y, toolBar);
        });
        row.setControl(toolBar);
    }

    /** What the drop-down's menu lists from now on. */
    void fill(@NotNull ToolbarContributor contributor) {
        this.contributor = contributor;
    }

    void fillMenu(@NotNull ActionSink menu) {
        if (contributor != null) {
            contributor.contribute(menu);
        }
    }
}
