package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.SequencedSet;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git config file, layered over the config it falls back to (system, global, repository).
 */
public class Repository implements ConfigSource {
    private static final int MAX_INCLUDE_DEPTH = 10;

    @Nullable private final Repository parent;
    @Nullable private final Path file;
    @NotNull private final FileSystemAccess context;
    @Nullable private final Path gitDir;
    @NotNull private List<Entry> entries = new ArrayList<>();
    private long readModified = -1;

    protected Repository(@Nullable Repository parent, @Nullable Path file, @NotNull FileSystemAccess context, @Nullable Path gitDir) {
        this.parent = parent;
        this.file = file;
        this.context = context;
        this.gitDir = gitDir;
    }

    /** A config for the given file, empty until {@link #read()}. */
    @NotNull
    public static Repository create(@NotNull Path file, @NotNull FileSystemAccess context) {
        return new Repository(null, file, context, null);
    }

    /** The system config with the global (user) config over it. */
    @NotNull
    public static Repository openDefault(@NotNull FileSystemAccess context) throws AiConfigException {
        Repository system = new Repository(null, context.getSystemConfig(), context, null);
        system.read();
        Path xdgHome = System.getenv("XDG_CONFIG_HOME") != null
                       ? Path.of(System.getenv("XDG_CONFIG_HOME"))
                       : context.getBaseDir().resolve(".config");
        Repository xdg = new Repository(system, xdgHome.resolve("git/config"), context, null);
        xdg.read();
        Repository global = new Repository(xdg, context.getBaseDir().resolve(".gitconfig"), context, null);
        global.read();
        return global;
    }

    /** Like {@link #openDefault}, but an unreadable file counts as empty. */
    @NotNull
    public static Repository openFallback(@NotNull FileSystemAccess context) {
        try {
            return openDefault(context);
        } catch (AiConfigException e) {
            Repository system = readOrEmpty(new Repository(null, context.getSystemConfig(), context, null));
            Path xdgHome = System.getenv("XDG_CONFIG_HOME") != null
                           ? Path.of(System.getenv("XDG_CONFIG_HOME"))
                           : context.getBaseDir().resolve(".config");
            Repository xdg = readOrEmpty(new Repository(system, xdgHome.resolve("git/config"), context, null));
            return readOrEmpty(new Repository(xdg, context.getBaseDir().resolve(".gitconfig"), context, null));
        }
    }

    @NotNull
    private static Repository readOrEmpty(@NotNull Repository config) {
        try {
            config.read();
        } catch (AiConfigException e) {
            // an unreadable file counts as empty
        }
        return config;
    }

    /** The config of the repository with the given admin directory, over the default config. */
    @NotNull
    public static Repository openForAdminDir(@NotNull Path adminDir, @NotNull FileSystemAccess context) throws AiConfigException {
        Path commonDir = RepositoryLayout.readCommonDir(adminDir);
        Repository config = new Repository(openDefault(context), commonDir.resolve("config"), context, adminDir);
        config.read();
        return config;
    }

    /** The config of the repository found at the given working tree or admin directory. */
    @NotNull
    @SneakyThrows(AiConfigException.class)
    public static Repository openAt(@NotNull Path dir, @NotNull FileSystemAccess context) {
        return openForAdminDir(RepositoryLayout.discover(dir, context.getBaseDir(), true).getAdminDir(), context);
    }

    /** (Re)reads the file; a missing file is empty. */
    public void read() throws AiConfigException {
        List<Entry> read = new ArrayList<>();
        readModified = modified();
        if (file != null) {
            parseFile(file, read, 0);
        }
        entries = read;
    }

    /** Rereads this file and those below it if they changed since they were read. */
    void refreshIfChanged() throws AiConfigException {
        if (parent != null) {
            parent.refreshIfChanged();
        }
        if (modified() != readModified) {
            read();
        }
    }

    private long modified() {
        try {
            return file != null && Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() ^ Files.size(file) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Nullable
    public final Path getFile() {
        return file;
    }

    /** The admin directory of the repository this config belongs to; null for configs outside a repository. */
    @Nullable
    public final Path getGitDir() {
        return gitDir;
    }

    @Nullable
    @Override
    public String getString(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        String key = Entry.key(section, subsection, name);
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.key.equals(key)) {
                return entry.value != null ? entry.value : "";
            }
        }
        return parent != null ? parent.getString(section, subsection, name) : null;
    }

    /** What the config says of a file the changes view loads: the encoding it names for the repository's files. */
    @NotNull
    public FileInfo getFileInfo(@NotNull ReaderFactory reader, @Nullable ContentSource source) {
        return new FileInfo(getString("gui", null, "encoding"));
    }

    public boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) {
        String key = Entry.key(section, subsection, name);
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.key.equals(key)) {
                Boolean value = parseBoolean(entry.value);
                return value != null ? value : defaultValue;
            }
        }
        return parent != null ? parent.getBoolean(section, subsection, name, defaultValue) : defaultValue;
    }

    /** The subsection names of the given section, in the order they first appear. */
    @NotNull
    public SequencedSet<String> getSubsections(@NotNull String section) {
        SequencedSet<String> names = parent != null ? parent.getSubsections(section) : new LinkedHashSet<>();
        String lower = section.toLowerCase(Locale.ROOT);
        for (Entry entry : entries) {
            if (entry.section.equals(lower) && entry.subsection != null) {
                names.add(entry.subsection);
            }
        }
        return names;
    }

    /** Every value of the key, those of the configs below this one first (for a multi-valued key such as credential.helper). */
    @NotNull
    public List<String> getValues(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        List<String> values = parent != null ? parent.getValues(section, subsection, name) : new ArrayList<>();
        String key = Entry.key(section, subsection, name);
        for (Entry entry : entries) {
            if (entry.key.equals(key)) {
                values.add(entry.value != null ? entry.value : "");
            }
        }
        return values;
    }

    /** The values of this file alone, without the configs below it. */
    @NotNull
    public ConfigSource getConfig(@Nullable ConfigOptions options) {
        Repository own = new Repository(null, file, context, gitDir);
        try {
            own.read();
        } catch (AiConfigException e) {
            throw new IllegalStateException("The config " + file + " can't be read: " + e.getMessage(), e);
        }
        return own;
    }

    /** The config this one falls back to, null for the lowest. */
    @Nullable
    @Override
    public Repository getParent() {
        return parent;
    }

    /** Whether this file (not those below it) has a value in the section. */
    public boolean hasEntries(@NotNull String section, @Nullable String subsection) {
        String lower = section.toLowerCase(Locale.ROOT);
        return entries.stream().anyMatch(entry -> entry.section.equals(lower) && java.util.Objects.equals(entry.subsection, subsection));
    }

    /** Writes the values of the key into this file, in place of those it had. */
    public void setValues(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull List<String> values) {
        edit(section, subsection, name, values, false);
    }

    public void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean value) {
        edit(section, subsection, name, List.of(String.valueOf(value)), false);
    }

    /** Removes the key's values from this file. */
    public void unset(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        edit(section, subsection, name, List.of(), false);
    }

    /** Removes the section's headers and lines from this file. */
    public void removeSection(@NotNull String section, @Nullable String subsection) {
        edit(section, subsection, null, List.of(), true);
    }

    // rewrites this file: the key's lines (or the whole section) in the section's blocks go, the values are added to its first
    // block or to a new one at the end; then the file is read again
    private void edit(@NotNull String section, @Nullable String subsection, @Nullable String name, @NotNull List<String> values,
                      boolean wholeSection) {
        if (file == null) {
            throw new IllegalStateException("The config has no file to write");
        }
        try {
            List<String> lines = Files.isRegularFile(file) ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
            java.util.regex.Pattern header = java.util.regex.Pattern.compile("\\s*\\[\\s*([A-Za-z0-9.-]+)(?:\\s+\"((?:[^\"\\\\]|\\\\.)*)\")?\\s*\\].*");
            java.util.regex.Pattern keyLine = java.util.regex.Pattern.compile("\\s*" + java.util.regex.Pattern.quote(name != null ? name : "") + "\\s*(=.*)?",
                                                                               java.util.regex.Pattern.CASE_INSENSITIVE);
            List<String> result = new ArrayList<>();
            boolean inSection = false;
            int insertAt = -1;
            for (String line : lines) {
                java.util.regex.Matcher m = header.matcher(line);
                if (m.matches()) {
                    String lineSection = m.group(1);
                    String lineSubsection = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : null;
                    int dot = lineSection.indexOf('.');
                    if (m.group(2) == null && dot >= 0) {
                        lineSubsection = lineSection.substring(dot + 1).toLowerCase(Locale.ROOT);
                        lineSection = lineSection.substring(0, dot);
                    }
                    inSection = lineSection.equalsIgnoreCase(section) && java.util.Objects.equals(lineSubsection, subsection);
                    if (inSection && wholeSection) {
                        continue;
                    }
                } else if (inSection && (wholeSection || keyLine.matcher(line).matches())) {
                    continue;
                }
                result.add(line);
                if (inSection && insertAt < 0 || inSection && insertAt == result.size() - 1) {
                    insertAt = result.size();
                }
            }
            if (!values.isEmpty()) {
                if (insertAt < 0) {
                    result.add("[" + section + (subsection != null ? " \"" + subsection.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : "") + "]");
                    insertAt = result.size();
                }
                List<String> added = new ArrayList<>();
                for (String value : values) {
                    boolean quote = value.isEmpty() || !value.strip().equals(value) || value.matches(".*[#;\"\\\\].*");
                    added.add("\t" + name + " = " + (quote ? "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value));
                }
                result.addAll(insertAt, added);
            }
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, result, StandardCharsets.UTF_8);
            read();
        } catch (IOException | AiConfigException e) {
            throw new IllegalStateException("The config " + file + " can't be written: " + e.getMessage(), e);
        }
    }

    /** Whether a boolean config value means true, false, or neither (null). A key without value is true. */
    @Nullable
    static Boolean parseBoolean(@Nullable String value) {
        if (value == null) {
            return true;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;
            case "false":
            case "no":
            case "off":
            case "0":
            case "":
                return false;
            default:
                return null;
        }
    }

    private void parseFile(@NotNull Path path, @NotNull List<Entry> target, int depth) throws AiConfigException {
        if (!Files.isRegularFile(path)) {
            return;
        }
        if (depth > MAX_INCLUDE_DEPTH) {
            throw new AiConfigException("Too deeply nested config includes at " + path);
        }
        String text;
        try {
            text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AiConfigException(e);
        }
        new Parser(text, path).parse(target, depth);
    }

    private void include(@NotNull Path including, @Nullable String condition, @NotNull String value, @NotNull List<Entry> target, int depth) throws AiConfigException {
        if (condition != null && !matchesCondition(condition, including)) {
            return;
        }
        Path path = expandPath(value, including);
        parseFile(path, target, depth + 1);
    }

    private boolean matchesCondition(@NotNull String condition, @NotNull Path including) {
        boolean ignoreCase = condition.startsWith("gitdir/i:");
        if (!ignoreCase && !condition.startsWith("gitdir:") || gitDir == null) {
            return false;
        }
        String pattern = condition.substring(condition.indexOf(':') + 1);
        if (pattern.startsWith("~/")) {
            pattern = context.getBaseDir() + pattern.substring(1);
        } else if (pattern.startsWith("./")) {
            pattern = including.toAbsolutePath().getParent() + pattern.substring(1);
        } else if (!pattern.startsWith("/") && !pattern.matches("^[A-Za-z]:.*")) {
            pattern = "**/" + pattern;
        }
        if (pattern.endsWith("/")) {
            pattern += "**";
        }
        String dir = gitDir.toAbsolutePath().normalize().toString().replace('\\', '/');
        pattern = pattern.replace('\\', '/');
        if (ignoreCase) {
            dir = dir.toLowerCase(Locale.ROOT);
            pattern = pattern.toLowerCase(Locale.ROOT);
        }
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        return matcher.matches(Path.of(dir)) || matcher.matches(Path.of(dir + "/"));
    }

    @NotNull
    private Path expandPath(@NotNull String value, @NotNull Path including) {
        if (value.startsWith("~/")) {
            return context.getBaseDir().resolve(value.substring(2));
        }
        Path path = Path.of(value);
        return path.isAbsolute() ? path : including.toAbsolutePath().getParent().resolve(path);
    }

    private static final class Entry {
        final String section;
        @Nullable final String subsection;
        final String key;
        @Nullable final String value;

        Entry(String section, @Nullable String subsection, String name, @Nullable String value) {
            this.section = section;
            this.subsection = subsection;
            this.key = key(section, subsection, name);
            this.value = value;
        }

        static String key(String section, @Nullable String subsection, String name) {
            return section.toLowerCase(Locale.ROOT) + "\u0000" + (subsection != null ? subsection : "") + "\u0000"
                   + (subsection != null ? "s" : "") + "\u0000" + name.toLowerCase(Locale.ROOT);
        }
    }

    /** Parses the git config syntax. */
    private final class Parser {
        private final String text;
        private final Path path;
        private int pos;
        private int line = 1;

        Parser(String text, Path path) {
            this.text = text;
            this.path = path;
        }

        void parse(List<Entry> target, int depth) throws AiConfigException {
            String section = null;
            String subsection = null;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '\n') {
                    line++;
                    pos++;
                } else if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '#' || c == ';') {
                    skipLine();
                } else if (c == '[') {
                    pos++;
                    int end = text.indexOf(']', pos);
                    int quote = text.indexOf('"', pos);
                    if (quote >= 0 && quote < end) {
                        section = text.substring(pos, quote).trim().toLowerCase(Locale.ROOT);
                        pos = quote + 1;
                        subsection = readSubsection();
                        if (pos >= text.length() || text.charAt(pos) != ']') {
                            throw error("bad section header");
                        }
                        pos++;
                    } else {
                        if (end < 0) {
                            throw error("bad section header");
                        }
                        String header = text.substring(pos, end).trim();
                        int dot = header.indexOf('.');
                        // legacy [section.subsection] form: the subsection is lower-cased
                        section = (dot < 0 ? header : header.substring(0, dot)).toLowerCase(Locale.ROOT);
                        subsection = dot < 0 ? null : header.substring(dot + 1).toLowerCase(Locale.ROOT);
                        pos = end + 1;
                    }
                    if (section.isEmpty() || !section.matches("[a-z0-9.-]+")) {
                        throw error("bad section name");
                    }
                } else if (Character.isLetter(c)) {
                    if (section == null) {
                        throw error("key outside of a section");
                    }
                    int start = pos;
                    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '-')) {
                        pos++;
                    }
                    String name = text.substring(start, pos);
                    skipBlanks();
                    String value = null;
                    if (pos < text.length() && text.charAt(pos) == '=') {
                        pos++;
                        value = readValue();
                    } else if (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r'
                               && text.charAt(pos) != '#' && text.charAt(pos) != ';') {
                        throw error("bad config line");
                    } else {
                        skipLine();
                    }
                    target.add(new Entry(section, subsection, name, value));
                    if (value != null && name.equalsIgnoreCase("path")) {
                        if (section.equals("include") && subsection == null) {
                            include(path, null, value, target, depth);
                        } else if (section.equals("includeif") && subsection != null) {
                            include(path, subsection, value, target, depth);
                        }
                    }
                } else {
                    throw error("bad config line");
                }
            }
        }

        private String readSubsection() throws AiConfigException {
            StringBuilder result = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return result.toString();
                } else if (c == '\\' && pos < text.length()) {
                    result.append(text.charAt(pos++));
                } else if (c == '\n') {
                    break;
                } else {
                    result.append(c);
                }
            }
            throw error("bad section header");
        }

        private String readValue() throws AiConfigException {
            StringBuilder result = new StringBuilder();
            boolean quoted = false;
            int trimTo = 0;
            skipBlanks();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '\n') {
                    if (quoted) {
                        throw error("unterminated quote");
                    }
                    line++;
                    break;
                } else if (!quoted && (c == '#' || c == ';')) {
                    skipLine();
                    break;
                } else if (c == '"') {
                    quoted = !quoted;
                    trimTo = result.length();
                } else if (c == '\\') {
                    if (pos >= text.length()) {
                        throw error("bad escape");
                    }
                    char next = text.charAt(pos++);
                    switch (next) {
                        case '\n':
                            line++;
                            break;
                        case '\r':
                            if (pos < text.length() && text.charAt(pos) == '\n') {
                                pos++;
                                line++;
                            }
                            break;
                        case 'n':
                            result.append('\n');
                            break;
                        case 't':
                            result.append('\t');
                            break;
                        case 'b':
                            result.append('\b');
                            break;
                        case '\\':
                        case '"':
                            result.append(next);
                            break;
                        default:
                            throw error("bad escape");
                    }
                    trimTo = result.length();
                } else if (!quoted && Character.isWhitespace(c)) {
                    // like git, blanks outside quotes become spaces; trailing ones are dropped
                    result.append(' ');
                } else {
                    result.append(c);
                    trimTo = result.length();
                }
            }
            if (quoted) {
                throw error("unterminated quote");
            }
            result.setLength(trimTo);
            return result.toString();
        }

        private void skipBlanks() {
            while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t' || text.charAt(pos) == '\r')) {
                pos++;
            }
        }

        private void skipLine() {
            while (pos < text.length() && text.charAt(pos) != '\n') {
                pos++;
            }
        }

        private AiConfigException error(String message) {
            return new AiConfigException("Invalid config file " + path + ", line " + line + ": " + message);
        }
    }
}
