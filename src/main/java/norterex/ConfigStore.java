/*
 * Reads and writes typed settings (boolean, int, string) as strings in a UserConfigStore. Each
 * getter converts the stored string and falls back to the caller's default when the key has no
 * value. Each setter turns its value into a string and passes it through set, which skips the
 * write when nothing would change.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The remembered state of the user interface (filter modes, sort orders, toggles), kept in a properties
 * file and written back on each change.
 */
public final class ConfigStore {
    private final UserConfigStore values;

    public ConfigStore(@NotNull Path file) {
        values = new UserConfigStore(file);
    }

    public boolean getBoolean(@NotNull String key, boolean def) {
        String value = values.get(key);
        // Boolean.parseBoolean answers true only for "true" in any case, so a stored "yes" reads
        // as false, not as def.
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    public void setBoolean(@NotNull String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public int getInt(@NotNull String key, int def) {
        String value = values.get(key);
        if (value == null) {
            return def;
        }
        try {
            // The trim lets " 42 " read as 42. Text such as "abc", or a number beyond the int
            // range, throws and yields def.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setInt(@NotNull String key, int value) {
        set(key, String.valueOf(value));
    }

    @NotNull
    public String getString(@NotNull String key, @NotNull String def) {
        String value = values.get(key);
        return value != null ? value : def;
    }

    public void setString(@NotNull String key, @NotNull String value) {
        set(key, value);
    }

    public void remove(@NotNull String key) {
        values.remove(key);
    }

    private void set(@NotNull String key, @NotNull String value) {
        // If "3" is stored, setInt(key, 3) writes nothing. An absent key reads as null, which
        // never equals the value, so it is written.
        if (!value.equals(values.get(key))) {
            values.set(key, value);
        }
    }
}
