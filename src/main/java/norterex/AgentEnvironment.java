package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A node of settings: string values by key. */
public class AgentEnvironment {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Nullable
    public synchronized String getString(@NotNull String key, @Nullable String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public synchronized void setString(@NotNull String key, @NotNull String value) {
        values.put(key, value);
    }

    public boolean getBoolean(@NotNull String key, boolean defaultValue) {
        String value = getString(key, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void setBoolean(@NotNull String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public synchronized void remove(@NotNull String key) {
        values.remove(key);
    }
}
