package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * The remembered state of the user interface (filter modes, sort orders, toggles), kept in a properties
 * file and written back on each change.
 */
public final class ConfigStore {
    private static final Logger log = LoggerFactory.getLogger("norterex.ui.state");

    private final Path file;
    private final Properties values = new Properties();

    public ConfigStore(@NotNull Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Could not read " + file, e);
            }
        }
    }

    public synchronized boolean getBoolean(@NotNull String key, boolean def) {
        String value = values.getProperty(key);
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    public synchronized void setBoolean(@NotNull String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public synchronized int getInt(@NotNull String key, int def) {
        String value = values.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized void setInt(@NotNull String key, int value) {
        set(key, String.valueOf(value));
    }

    private void set(@NotNull String key, @NotNull String value) {
        if (value.equals(values.setProperty(key, value))) {
            return;
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                values.store(writer, null);
            }
        } catch (IOException e) {
            log.error("Could not write " + file, e);
        }
    }
}
