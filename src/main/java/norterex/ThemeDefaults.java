package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/** Fills a theme table with the default entries of the light theme, read from its resource. */
public final class ThemeDefaults {
    static final String RESOURCE = "/norterex/theme/light.properties";

    private ThemeDefaults() {
    }

    public static void apply(@NotNull ThemeColors theme) {
        final Properties properties = new Properties();
        try (InputStream in = ThemeDefaults.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(RESOURCE + " not found");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the theme", e);
        }
        theme.load(properties);
    }
}
