package norterex;

import org.jetbrains.annotations.NotNull;

/** Binds a view's actions to their action ids: registers each in the window's context and gives it the shortcut the registry has for its id. */
public final class KeymapTarget {
    @NotNull
    private final AcceleratorRegistry accelerators;

    public KeymapTarget(@NotNull AcceleratorRegistry accelerators) {
        this.accelerators = accelerators;
    }

    public void register(@NotNull Event2 id, @NotNull Action2 action, @NotNull CompareContext context) {
        context.register(action, id);
        accelerators.register(action);
    }
}
