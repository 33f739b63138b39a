package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/**
 * Gives actions the shortcuts the {@link ActionRegistry} holds for their ids, or those the user set in the Preferences'
 * "Shortcuts" page ("accelerators.&lt;id&gt;" in the settings file, an SWT accelerator, 0 for none).
 */
public final class AcceleratorRegistry {
    @NotNull
    private final ActionRegistry registry;

    public AcceleratorRegistry(@NotNull ActionRegistry registry) {
        this.registry = registry;
    }

    /** Sets the action's shortcut: the user's one for its id if set, else the one registered for its id (none if none is). */
    public void register(@NotNull Action2 action) {
        final Event2 id = action.getId();
        final ActionRegistry.Entry entry = id != null ? registry.find(id) : null;
        final String stored = id != null ? Settings.getString("accelerators." + id.getActionId(), null) : null;
        if (stored != null && stored.trim().matches("-?[0-9]+")) {
            final int accelerator = Integer.parseInt(stored.trim());
            action.setKeyStroke(accelerator != 0 ? KeyStroke.of(accelerator & SWT.MODIFIER_MASK, accelerator & SWT.KEY_MASK) : null);
            return;
        }
        action.setKeyStroke(entry != null ? entry.getShortcut() : null);
    }
}
