package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A snapshot of the file-type settings: which language a file name has. A new snapshot is taken on each change. */
public final class TreeState {
    static final String PATTERNS = "/norterex/syntax-patterns.properties";

    @NotNull
    private final List<PatternEntry> patterns;

    public TreeState(@NotNull List<PatternEntry> patterns) {
        this.patterns = List.copyOf(patterns);
    }

    /** The file types a new user has: {@value #PATTERNS}, language display name = patterns, read as PatternEntry stores them. */
    @NotNull
    public static TreeState defaults() {
        final Properties properties = new Properties();
        try (InputStream in = TreeState.class.getResourceAsStream(PATTERNS)) {
            if (in == null) {
                throw new IOException(PATTERNS + " not found");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the file types", e);
        }
        final List<PatternEntry> entries = new ArrayList<>();
        for (String language : properties.stringPropertyNames()) {
            final AgentEnvironment node = new AgentEnvironment();
            node.setString("language", language);
            node.setString("pattern", properties.getProperty(language));
            final PatternEntry entry = (PatternEntry) PatternEntry.CONVERTER.fromPart(node);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return new TreeState(entries);
    }

    @NotNull
    public Language languageFor(@Nullable String fileName) {
        if (fileName != null) {
            for (PatternEntry entry : patterns) {
                if (entry.matches(fileName)) {
                    return entry.getLanguage();
                }
            }
        }
        return Language.None;
    }

    /** The language of the file at the path (by its file name), else of the name. */
    @NotNull
    public Language find(@NotNull String path, @NotNull String name) {
        final Language language = languageFor(path.substring(path.lastIndexOf('/') + 1));
        return language != Language.None ? language : languageFor(name.substring(name.lastIndexOf('/') + 1));
    }
}
