package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A conversation update: the view state after it, what the host must do, and whether the view state changed. */
public final class UpdateResult {
    private final @NotNull AgentConfig config;
    private final @NotNull List<AgentEffect> effects;
    private final boolean dirty;

    public UpdateResult(@NotNull AgentConfig config, @NotNull List<AgentEffect> effects, boolean dirty) {
        this.config = config;
        this.effects = effects;
        this.dirty = dirty;
    }

    public @NotNull AgentConfig getConfig() {
        return config;
    }

    public @NotNull List<AgentEffect> getEffects() {
        return effects;
    }

    public boolean isDirty() {
        return dirty;
    }
}
