package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A node of settings: values (strings, booleans, numbers), child nodes and lists of nodes by key. */
public class AgentEnvironment {
    private final Map<String, Object> values = new LinkedHashMap<>();
    // the node this one is a child of: a change of a child is a change of its parent, so the file's root writes it
    @Nullable
    private final AgentEnvironment parent;

    public AgentEnvironment() {
        this(null);
    }

    private AgentEnvironment(@Nullable AgentEnvironment parent) {
        this.parent = parent;
    }

    /** The value if it is a string, else the default. */
    @Nullable
    public synchronized String getString(@NotNull String key, @Nullable String defaultValue) {
        return values.get(key) instanceof String value ? value : defaultValue;
    }

    public void setString(@NotNull String key, @NotNull String value) {
        put(key, value);
    }

    public synchronized boolean getBoolean(@NotNull String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean bool ? bool : value instanceof String text ? Boolean.parseBoolean(text) : defaultValue;
    }

    public void setBoolean(@NotNull String key, boolean value) {
        put(key, value);
    }

    public synchronized long getLong(@NotNull String key, long defaultValue) {
        return values.get(key) instanceof Number number ? number.longValue() : defaultValue;
    }

    public void setLong(@NotNull String key, long value) {
        put(key, value);
    }

    public synchronized int getInt(@NotNull String key, int defaultValue) {
        return values.get(key) instanceof Number number ? number.intValue() : defaultValue;
    }

    public void setInt(@NotNull String key, int value) {
        put(key, value);
    }

    public synchronized boolean contains(@NotNull String key) {
        return values.containsKey(key);
    }

    @Nullable
    public synchronized AgentEnvironment getChild(@NotNull String key) {
        return values.get(key) instanceof AgentEnvironment child ? child : null;
    }

    /** The child node, created empty if there is none. */
    @NotNull
    public AgentEnvironment get(@NotNull String key) {
        return getOrCreateChild(key);
    }

    @NotNull
    public synchronized AgentEnvironment getOrCreateChild(@NotNull String key) {
        AgentEnvironment child = getChild(key);
        if (child == null) {
            child = new AgentEnvironment(this);
            values.put(key, child);
        }
        return child;
    }

    @Nullable
    public synchronized ConfigList getList(@NotNull String key) {
        return values.get(key) instanceof ConfigList list ? list : null;
    }

    @NotNull
    public synchronized ConfigList getOrCreateList(@NotNull String key) {
        ConfigList list = getList(key);
        if (list == null) {
            list = new ConfigList();
            values.put(key, list);
        }
        return list;
    }

    /** The values, children and lists of this node by key. */
    @NotNull
    public synchronized Map<String, Object> toMap() {
        return Map.copyOf(values);
    }

    /** Runs a change of several values of this node as one. */
    public <T> T batch(@NotNull Supplier<T> change) {
        if (parent != null) {
            return parent.batch(change);
        }
        synchronized (this) {
            return change.get();
        }
    }

    public void remove(@NotNull String key) {
        put(key, null);
    }

    private void put(@NotNull String key, @Nullable Object value) {
        synchronized (this) {
            if (value != null) {
                values.put(key, value);
            } else {
                values.remove(key);
            }
        }
        changed();
    }

    /** A value of this node changed: the node of a settings file has the file written, unless a batch of it runs. */
    protected void changed() {
        if (parent != null) {
            parent.changed();
        }
    }
}
