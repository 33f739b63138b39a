package norterex;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The user's preferences, kept in a settings file. A listener registered for a key hears of every change to that
 * key or to the keys below it ("settings.preferences" hears "settings.preferences.tools").
 */
public final class Preferences {
    @NotNull private final UserConfigStore store;
    private final Map<SettingsListener, Set<String>> listeners = new ConcurrentHashMap<>();

    public Preferences(@NotNull UserConfigStore store) {
        this.store = store;
    }

    /** The settings store the preferences are kept in. */
    @NotNull
    public UserConfigStore getValue() {
        return store;
    }

    public boolean getBoolean(@NotNull String key, boolean defaultValue) {
        String value = store.get(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void putBoolean(@NotNull String key, boolean value) {
        if (value == getBoolean(key, !value)) {
            return;
        }
        store.set(key, String.valueOf(value));
        listeners.forEach((listener, prefixes) -> {
            if (prefixes.stream().anyMatch(prefix -> key.equals(prefix) || key.startsWith(prefix + "."))) {
                listener.event(Set.of(key));
            }
        });
    }

    public int getInt(@NotNull String key, int defaultValue) {
        String value = store.get(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putInt(@NotNull String key, int value) {
        store.set(key, String.valueOf(value));
    }

    /** Tells the listeners of the key, as {@link #putBoolean} does, that a setting kept elsewhere changed (such as a pane's options). */
    public void notifyChanged(@NotNull String key) {
        listeners.forEach((listener, prefixes) -> {
            if (prefixes.stream().anyMatch(prefix -> key.equals(prefix) || key.startsWith(prefix + "."))) {
                listener.event(Set.of(key));
            }
        });
    }

    public void listen(@NotNull String key, @NotNull SettingsListener listener) {
        listeners.computeIfAbsent(listener, l -> ConcurrentHashMap.newKeySet()).add(key);
    }

    public void unlisten(@NotNull SettingsListener listener) {
        listeners.remove(listener);
    }
}
