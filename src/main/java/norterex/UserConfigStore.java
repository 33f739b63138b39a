package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The low-level properties: a properties file in the user's settings folder. {@link Settings} reads
 * from it; the Preferences page edits it, and each change is written back at once.
 */
public final class UserConfigStore {
    private static final Logger log = LoggerFactory.getLogger("norterex.settings.store");

    private final Path file;
    private final Properties values = new Properties();

    public UserConfigStore(@NotNull Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Could not read " + file, e);
            }
        }
    }

    /** The settings folder the file is in. */
    @NotNull
    public Path getDirectory() {
        return file.toAbsolutePath().getParent();
    }

    @Nullable
    public synchronized String get(@NotNull String key) {
        return values.getProperty(key);
    }

    /** The keys that have a value, sorted. */
    @NotNull
    public synchronized java.util.SortedSet<String> getKeys() {
        return new java.util.TreeSet<>(values.stringPropertyNames());
    }

    public synchronized void set(@NotNull String key, @NotNull String value) {
        values.setProperty(key, value);
        save();
    }

    public synchronized void remove(@NotNull String key) {
        if (values.remove(key) != null) {
            save();
        }
    }

    public void save() {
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
