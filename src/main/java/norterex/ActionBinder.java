package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The compare window's actions by their ids: what its menus find (a MenuContext), filled by put and the keymap target. */
public final class ActionBinder implements MenuContext {
    private final Map<Event2, Action2> actions = new HashMap<>();
    @NotNull
    private final KeymapTarget keymapTarget;

    public ActionBinder(@NotNull AcceleratorRegistry accelerators) {
        this.keymapTarget = new KeymapTarget(accelerators);
    }

    /** Registers the action under the id, with the registry's shortcut for it. */
    public void put(@NotNull Event2 id, @NotNull Action2 action) {
        keymapTarget.register(id, action, getCompareContext());
    }

    @NotNull
    public KeymapTarget getKeymapTarget() {
        return keymapTarget;
    }

    @NotNull
    public CompareContext getCompareContext() {
        return (action, id) -> {
            action.bindTo(id);
            actions.put(id, action);
        };
    }

    @Nullable
    @Override
    public Action2 getAction(@NotNull Event2 id) {
        return actions.get(id);
    }
}
