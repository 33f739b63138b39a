package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A settings file of the settings folder (tools.yml, ai.yml, repositories.yml): read when made, its settings are the
 * node {@link #configuration}, and each change made as a batch of that node is written back to the file.
 */
public abstract class ConfigFileBase {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.config");

    @NotNull
    private final Path file;
    @NotNull
    private final ConfigFormat format;
    @NotNull
    protected final AgentEnvironment configuration;

    protected ConfigFileBase(@NotNull Path file, @NotNull ConfigFormat format, @NotNull Set usedFiles) {
        this(file, format, null, usedFiles);
    }

    /**
     * @param legacyFileName the file an older version of the settings had, which this program never writes (no
     *                       settings are carried over from it)
     * @param usedFiles      the settings files in use, which this file joins
     */
    protected ConfigFileBase(@NotNull Path file, @NotNull ConfigFormat format, @Nullable String legacyFileName, @NotNull Set usedFiles) {
        this.file = file;
        this.format = format;
        usedFiles.add(file);
        final FileNode root = new FileNode();
        configuration = root;
        if (Files.isRegularFile(file)) {
            try {
                final AgentEnvironment read = ConfigIO.readFile(file);
                read.toMap().forEach((key, value) -> copy(key, value, configuration));
            } catch (IOException e) {
                // the file is kept as it is until a change overwrites it
                LOG.warn("Could not read " + file + ", starting with no settings", e);
            }
        }
        root.loaded = true;
    }

    @NotNull
    public Path getFile() {
        return file;
    }

    /** Writes the settings to the file. */
    protected void save() {
        try {
            ConfigIO.writeFile(configuration, file, format);
        } catch (UncheckedIOException e) {
            LOG.error("Could not write " + file, e);
        }
    }

    private static void copy(@NotNull String key, @NotNull Object value, @NotNull AgentEnvironment target) {
        if (value instanceof AgentEnvironment child) {
            final AgentEnvironment copy = target.getOrCreateChild(key);
            child.toMap().forEach((k, v) -> copy(k, v, copy));
        } else if (value instanceof ConfigList list) {
            target.getOrCreateList(key).setItems(list.getItems());
        } else if (value instanceof String text) {
            target.setString(key, text);
        } else if (value instanceof Boolean bool) {
            target.setBoolean(key, bool);
        } else if (value instanceof Number number) {
            target.setLong(key, number.longValue());
        }
    }

    // the file's root node: a change made as a batch of it is written to the file when the outermost batch ends
    private final class FileNode extends AgentEnvironment {
        private int depth;
        // set once the file's settings are read: a change after that is written
        private boolean loaded;

        @Override
        protected synchronized void changed() {
            if (loaded && depth == 0) {
                save();
            }
        }

        @Override
        public synchronized <T> T batch(@NotNull Supplier<T> change) {
            depth++;
            try {
                return change.get();
            } finally {
                if (--depth == 0) {
                    save();
                }
            }
        }
    }
}
