package norterex;

import org.jetbrains.annotations.NotNull;

/** Gives actions the shortcuts the {@link ActionRegistry} holds for their ids. */
public final class AcceleratorRegistry {
    @NotNull
    private final ActionRegistry registry;

    public AcceleratorRegistry(@NotNull ActionRegistry registry) {
        this.registry = registry;
    }

    /** Sets the action's shortcut to the one registered for its id (none if none is). */
    public void register(@NotNull Action2 action) {
        final Event2 id = action.getId();
        final ActionRegistry.Entry entry = id != null ? registry.find(id) : null;
        action.setKeyStroke(entry != null ? entry.getShortcut() : null);
    }
}
