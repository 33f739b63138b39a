package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The preferences under one key prefix of the user's settings file ("spellCheck.enabled", ...), as the Preferences pages edit them. */
public class SettingsGroup {
    @NotNull
    private final UserConfigStore store;
    @NotNull
    private final String prefix;

    SettingsGroup(@NotNull UserConfigStore store, @NotNull String prefix) {
        this.store = store;
        this.prefix = prefix;
    }

    /** The group of the keys below this one's {@code name}. */
    @NotNull
    final SettingsGroup getGroup(@NotNull String name) {
        return new SettingsGroup(store, prefix + "." + name);
    }

    @Nullable
    public final String getString(@NotNull String key) {
        return store.get(prefix + "." + key);
    }

    /** Stores the value, or removes the key for null or an empty value. */
    public final void setString(@NotNull String key, @Nullable String value) {
        if (value == null || value.isEmpty()) {
            store.remove(prefix + "." + key);
        }
        else if (!value.equals(getString(key))) {
            store.set(prefix + "." + key, value);
        }
    }

    public final boolean getBoolean(@NotNull String key, boolean def) {
        final String value = getString(key);
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    public final void setBoolean(@NotNull String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public final int getInt(@NotNull String key, int def) {
        final String value = getString(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : def;
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    public final void setInt(@NotNull String key, int value) {
        setString(key, String.valueOf(value));
    }
}
