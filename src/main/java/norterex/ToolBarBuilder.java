package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

/**
 * A flat tool bar with a button per action: an image button (its text as tool tip) where the action has an image, a
 * text button otherwise, a toggle for a checkable action; each button follows its action's state.
 */
final class ToolBarBuilder {
    private final @NotNull ToolBar toolBar;

    private ToolBarBuilder(@NotNull Composite parent) {
        toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
    }

    @NotNull
    static ToolBarBuilder create(@NotNull Composite parent) {
        return new ToolBarBuilder(parent);
    }

    /** Adds the buttons the filler adds. */
    void fill(@NotNull Consumer<ToolBarBuilder> filler) {
        filler.accept(this);
    }

    void add(@NotNull Action2 action) {
        ToolItem item = new ToolItem(toolBar, action.isCheckable() ? SWT.CHECK : SWT.PUSH);
        update(item, action);
        item.addListener(SWT.Selection, e -> {
            if (action.isCheckable()) {
                action.setChecked(item.getSelection());
            }
            action.run();
        });
        EnabledListener listener = property -> {
            if (!item.isDisposed()) {
                update(item, action);
                if (property.equals("Text") || property.equals("Image")) {
                    toolBar.getParent().layout(true, false);
                }
            }
        };
        action.addListener(listener);
        item.addListener(SWT.Dispose, e -> action.removeListener(listener));
    }

    /** A separator between the buttons; unless always, none as the first item or after another. */
    void addSeparator(boolean always) {
        final int count = toolBar.getItemCount();
        if (always || count > 0 && (toolBar.getItem(count - 1).getStyle() & SWT.SEPARATOR) == 0) {
            new ToolItem(toolBar, SWT.SEPARATOR);
        }
    }

    @NotNull
    Control getControl() {
        return toolBar;
    }

    private static void update(@NotNull ToolItem item, @NotNull Action2 action) {
        String text = action.getText() != null ? action.getText() : "";
        if (action.getImage() != null) {
            item.setImage(action.getImage());
            item.setText("");
        } else {
            item.setText(text);
        }
        String toolTip = action.getToolTipText();
        item.setToolTipText(toolTip != null ? toolTip : text);
        item.setEnabled(action.isEnabled());
        if (action.isCheckable()) {
            item.setSelection(action.isChecked());
        }
    }
}
