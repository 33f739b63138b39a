package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/** Fills a theme table with the default entries of the light theme, and of the dark theme over them, read from their resources. */
public final class ThemeDefaults {
    static final String RESOURCE = "/norterex/theme/light.properties";
    static final String DARK_RESOURCE = "/norterex/theme/dark.properties";

    private ThemeDefaults() {
    }

    public static void apply(@NotNull ThemeColors theme) {
        theme.load(read(RESOURCE));
    }

    /** Lays the dark theme's entries over a complete light table. */
    public static void applyDark(@NotNull ThemeColors theme) {
        theme.load(read(DARK_RESOURCE));
    }

    @NotNull
    private static Properties read(@NotNull String resource) {
        final Properties properties = new Properties();
        try (InputStream in = ThemeDefaults.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException(resource + " not found");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the theme", e);
        }
        return properties;
    }
}
