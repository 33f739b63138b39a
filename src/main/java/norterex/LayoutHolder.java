package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The place of a log view's bar beside its filter field: its tool bar buttons and its options menu, made anew from each content builder it is given. */
public final class LayoutHolder {
    @NotNull
    private final Composite composite;
    @Nullable
    private ToolBar toolBar;

    private LayoutHolder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    public static LayoutHolder create(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        layout.marginTop = layout.marginBottom = layout.marginLeft = layout.marginRight = 0;
        composite.setLayout(layout);
        return new LayoutHolder(composite);
    }

    @NotNull
    public Control getControl() {
        return composite;
    }

    /** Replaces the bar's buttons and menu by those the builder adds. */
    public void setContent(@NotNull ContentBuilder builder) {
        for (Control child : composite.getChildren()) {
            child.dispose();
        }
        toolBar = null;
        builder.build(this);
    }

    /** A button for the action, enabled while the action is. */
    public void addToolbarAction(@Nullable Action2 action) {
        if (action == null) {
            return;
        }
        if (toolBar == null) {
            toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        }
        final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(action.getText() != null ? action.getText() : "");
        item.setEnabled(action.isEnabled());
        item.addListener(SWT.Selection, e -> action.run());
        action.addListener(property -> {
            if (!item.isDisposed()) {
                item.setEnabled(action.isEnabled());
            }
        });
    }

    /** The options menu, which the filler fills each time it opens. */
    public void addMenu(@NotNull Consumer<ActionSink> filler) {
        final ToolBarWidget menuBar = new ToolBarWidget(composite, false, true, false);
        menuBar.addMenu(Icons.menu(), "Options", filler);
    }
}
