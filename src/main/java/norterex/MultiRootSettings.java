package norterex;

import org.jetbrains.annotations.NotNull;

/** The settings of pushing several repository roots at once (repositories.yml's pushMultiRoot node). */
public final class MultiRootSettings {
    @NotNull
    private final AgentEnvironment node;

    public MultiRootSettings(@NotNull AgentEnvironment node) {
        this.node = node;
    }
}
