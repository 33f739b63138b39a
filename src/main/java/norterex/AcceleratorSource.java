package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The commands that can have shortcuts, as the Preferences' "Shortcuts" page edits them: the registered actions,
 * the user's shortcuts by action id ("accelerators.&lt;id&gt;", an SWT accelerator, 0 for none) and the shortcuts
 * the program gives them.
 */
public final class AcceleratorSource {
    @NotNull
    private final ActionRegistry registry;
    @NotNull
    private final SettingsGroup bindings;
    // An action's shortcut as first seen, before the Preferences changed it.
    private final Map<String, Integer> defaults = new HashMap<>();

    public AcceleratorSource(@NotNull ActionRegistry registry, @NotNull UserConfigStore store) {
        this.registry = registry;
        this.bindings = new SettingsGroup(store, "accelerators");
    }

    @NotNull
    public List<ActionRegistry.Entry> getCommands() {
        return registry.getEntries();
    }

    @NotNull
    public SettingsGroup getBindings() {
        return bindings;
    }

    @NotNull
    public synchronized Map<String, Integer> getDefaultBindings() {
        for (ActionRegistry.Entry entry : registry.getEntries()) {
            final KeyStroke shortcut = entry.getShortcut();
            defaults.putIfAbsent(entry.getId().getActionId(), shortcut != null ? shortcut.getAccelerator() : 0);
        }
        return Map.copyOf(defaults);
    }
}
