package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A config value that is true, false or "input" (like core.autocrlf).
 */
public enum TriState {
    TRUE,
    FALSE,
    INPUT;

    /** The value of the key; absent counts as false, an invalid value throws an IllegalArgumentException. */
    @NotNull
    public static TriState fromConfig(@NotNull Repository config, @NotNull String section, @NotNull String key) {
        String value = config.getString(section, null, key);
        if (value == null) {
            return FALSE;
        }
        if (value.trim().toLowerCase(Locale.ROOT).equals("input")) {
            return INPUT;
        }
        Boolean bool = Repository.parseBoolean(value);
        if (bool == null) {
            throw new IllegalArgumentException("Invalid value \"" + value + "\" of " + section + "." + key);
        }
        return bool ? TRUE : FALSE;
    }
}
