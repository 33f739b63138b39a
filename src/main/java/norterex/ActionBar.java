/*
 * Builds a flat toolbar for a group of actions, with one push item per action of the group. Each
 * item's text and image come from the registry entry of the action's id. When the action has no id
 * or the registry has no entry for it, the item shows the action's own text instead. Each item
 * follows the action's enabled state through a listener, and that listener is dropped when the
 * item is disposed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

/** A window's toolbar: a button for each action of a group, labelled as the registry says. */
public final class ActionBar {
    private ActionBar() {
    }

    @NotNull
    public static Control create(@NotNull NotificationIcon group, @NotNull ActionRegistry registry, @NotNull Composite parent) {
        final ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        for (Action2 action : group.getActions()) {
            // An action without an id skips the lookup, and a null entry means falling back to the
            // action's own text.
            final ActionRegistry.Entry entry = action.getId() != null ? registry.find(action.getId()) : null;
            final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setText(entry != null ? entry.getToolbarLabel() : action.getText());
            if (entry != null && entry.getToolbarImage() != null) {
                item.setImage(entry.getToolbarImage());
            }
            // The item starts with the action's current state, since the listener only reports
            // later changes.
            item.setEnabled(action.isEnabled());
            item.addListener(SWT.Selection, e -> action.run());
            final EnabledListener listener = property -> {
                // The guard makes the listener skip the item if it is already disposed when the
                // action reports a change.
                if (!item.isDisposed()) {
                    item.setEnabled(action.isEnabled());
                }
            };
            action.addListener(listener);
            // Removing the listener on dispose stops the action from keeping and updating a dead
            // item after the toolbar is gone.
            item.addListener(SWT.Dispose, e -> action.removeListener(listener));
        }
        return toolBar;
    }
}
