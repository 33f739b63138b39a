package norterex;

import org.jetbrains.annotations.NotNull;

/** A boolean stored under a key of a settings node, with the default used while the node doesn't hold it. */
public final class BooleanSetting {
    @NotNull
    private final String key;
    private final boolean defaultValue;
    @NotNull
    private final AgentEnvironment node;

    public BooleanSetting(@NotNull String key, boolean defaultValue, @NotNull AgentEnvironment node) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.node = node;
    }

    public boolean get() {
        return node.getBoolean(key, defaultValue);
    }

    public void set(boolean value) {
        node.setBoolean(key, value);
    }
}
