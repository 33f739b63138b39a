package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tab's content: a tool bar area above its parts, one below the other; a right click on it shows the menu the
 * supplier gives at that moment.
 */
final class ContentLayout {
    @NotNull
    private final Composite container;
    @NotNull
    private final Composite toolbarArea;
    @NotNull
    private final Supplier<Action> menu;
    private final List<Control> parts = new ArrayList<>();

    ContentLayout(@NotNull Composite parent, @NotNull Supplier<Action> menu) {
        this.menu = menu;
        container = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.verticalSpacing = 2;
        container.setLayout(layout);
        toolbarArea = new Composite(container, SWT.NONE);
        toolbarArea.setLayout(new FillLayout());
    }

    @NotNull
    Composite getToolbarArea() {
        return toolbarArea;
    }

    @NotNull
    ContentPart add(@NotNull ContentPart part) {
        parts.add(part.createControl(container));
        return part;
    }

    /**
     * Lays the tool bar beside the parts (hidden while it has no items) and hooks the menu; with compact, no margins
     * around them, as a pane inside a window.
     */
    @NotNull
    Control build(@NotNull ToolbarModel toolbar, boolean compact) {
        final GridData toolbarData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        toolbarData.exclude = toolbar.getItems().getItemCount() == 0;
        toolbarArea.setLayoutData(toolbarData);
        toolbarArea.setVisible(!toolbarData.exclude);
        if (compact) {
            ((GridLayout) container.getLayout()).marginWidth = 0;
        }
        final List<Control> hooked = new ArrayList<>(parts);
        hooked.add(container);
        for (Control part : parts) {
            part.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        for (Control control : hooked) {
            control.addListener(SWT.MenuDetect, e -> {
                @Nullable final Action actions = menu.get();
                if (actions != null) {
                    ContextMenus.show(actions::fillMenu, e.x, e.y, control);
                }
            });
        }
        return container;
    }
}
