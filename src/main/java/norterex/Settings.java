package norterex;

import java.nio.charset.Charset;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed reads of the low-level properties. A value given as a system property ({@code -Dkey=value})
 * wins over the one in the {@link UserConfigStore}; a missing or malformed value gives the default.
 */
public final class Settings {
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String DEFAULT_ENCODING = Charset.defaultCharset().name();

    @Nullable
    private static volatile UserConfigStore store;

    private Settings() {
    }

    private static final Settings INSTANCE = new Settings();

    /** The settings as an object, for the code that is handed them. */
    @NotNull
    public static Settings getInstance() {
        return INSTANCE;
    }

    /** Writes the low-level properties to their file now. */
    public void flush() {
        final UserConfigStore current = store;
        if (current != null) {
            current.save();
        }
    }

    /** Makes {@code store} the source of the low-level properties; start-up sets it once. */
    public static void setStore(@Nullable UserConfigStore store) {
        Settings.store = store;
    }

    @Nullable
    public static String getString(@NotNull String key, @Nullable String def) {
        String value = System.getProperty(key);
        final UserConfigStore current = store;
        if (value == null && current != null) {
            value = current.get(key);
        }
        return value != null ? value : def;
    }

    @Nullable
    public static String get(@NotNull String key, @Nullable String def) {
        return getString(key, def);
    }

    @Nullable
    public static String getProperty(@NotNull String key, @Nullable String def) {
        return getString(key, def);
    }

    public static boolean getBoolean(@NotNull String key, boolean def) {
        final Boolean value = getBoolean(key, (Boolean) null);
        return value != null ? value : def;
    }

    @Nullable
    public static Boolean getBoolean(@Nullable String key, @Nullable Boolean def) {
        final String value = key != null ? getString(key, null) : null;
        if (value == null) {
            return def;
        }
        switch (value.trim().toLowerCase()) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            default:
                return def;
        }
    }

    /** The value within min and max. */
    public static int getInt(@NotNull String key, int min, int max, int def) {
        final String value = getString(key, null);
        if (value == null) {
            return def;
        }
        try {
            return Math.clamp(Long.parseLong(value.trim()), min, max);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int get(@NotNull String key, int min, int max, int def) {
        return getInt(key, min, max, def);
    }

    @Nullable
    public static String getSystemProperty(@NotNull String key) {
        return System.getProperty(key);
    }

    @NotNull
    public static Path getXdgCacheHome() {
        final String xdg = System.getenv("XDG_CACHE_HOME");
        return xdg != null && !xdg.isEmpty() ? Path.of(xdg) : Path.of(USER_HOME, ".cache");
    }
}
