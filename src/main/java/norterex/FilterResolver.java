package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The git attributes of a path, like git evaluates them: the global attributes file, the ".gitattributes"
 * files from the root down to the path's directory (of the working tree or of a commit), and
 * "info/attributes", each later one overriding the earlier ones.
 */
final class FilterResolver {
    private static final String MACRO_PREFIX = "[attr]";

    private final List<Rule> rules = new ArrayList<>();
    private final Map<String, List<String>> macros = new HashMap<>();

    private FilterResolver() {
        macros.put("binary", List.of("-diff", "-merge", "-text"));
    }

    /** The attributes of the working tree. */
    @NotNull
    static FilterResolver resolve(@NotNull RelativePath path, @NotNull Config2 config) throws RepositoryException {
        FilterResolver resolver = new FilterResolver();
        resolver.readGlobal(config);
        for (RelativePath dir : directories(path)) {
            Path file = RelativePath.resolveIn(config.getWorkTree(), dir.resolve(".gitattributes"));
            if (Files.isRegularFile(file)) {
                resolver.parse(read(file), dir);
            }
        }
        resolver.readInfo(config);
        return resolver;
    }

    /** The attributes of the tree of the commit (none for a null commit). */
    @NotNull
    static FilterResolver resolve(@NotNull RelativePath path, @Nullable CommitId commitId, @NotNull Config2 config) throws RepositoryException {
        FilterResolver resolver = new FilterResolver();
        resolver.readGlobal(config);
        if (commitId != null) {
            Repository6 repository = config.getRepository();
            CommitId treeId = repository.readCommit(commitId).getTreeId();
            for (RelativePath dir : directories(path)) {
                String text = (String) Repository6.readFile(dir.resolve(".gitattributes"), treeId, repository,
                                                            StreamFunctions.wrap(stream -> new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
                if (text != null) {
                    resolver.parse(text, dir);
                }
            }
        }
        resolver.readInfo(config);
        return resolver;
    }

    /** The attributes of the tree the commit-ish names. */
    @NotNull
    static FilterResolver resolve(@NotNull RelativePath path, @NotNull Commitish ref, @NotNull Config2 config) throws RepositoryException {
        return resolve(path, config.requireRevision(ref), config);
    }

    /** The attributes of the path that the filter and text conversion rely on. */
    @NotNull
    AttributeCollector find(@NotNull RelativePath path) throws IOException {
        AttributeCollector collector = new AttributeCollector();
        collect(path, collector);
        return collector;
    }

    /** Passes the attributes of the path the collector names, each with the state that applies. */
    void collect(@NotNull RelativePath path, @NotNull CollectorBase collector) {
        Map<String, AttributeValue> state = new LinkedHashMap<>();
        for (Rule rule : rules) {
            if (rule.matches(path)) {
                for (String token : rule.tokens) {
                    assign(token, state, 0);
                }
            }
        }
        for (String name : collector.names) {
            if (state.containsKey(name)) {
                Utils.trace(path, () -> name + "=" + state.get(name));
                if (!collector.collect(new Attribute(name, state.get(name)), path)) {
                    return;
                }
            }
        }
    }

    private void assign(@NotNull String token, @NotNull Map<String, AttributeValue> state, int depth) {
        String name;
        AttributeValue value;
        if (token.startsWith("-")) {
            name = token.substring(1);
            value = AttributeValue.UNSET;
        } else if (token.startsWith("!")) {
            name = token.substring(1);
            value = null;
        } else if (token.contains("=")) {
            name = token.substring(0, token.indexOf('='));
            value = AttributeValue.of(token.substring(token.indexOf('=') + 1));
        } else {
            name = token;
            value = AttributeValue.SET;
        }
        List<String> macro = macros.get(name);
        if (macro != null && value == AttributeValue.SET && depth < 10) {
            for (String expanded : macro) {
                assign(expanded, state, depth + 1);
            }
        }
        state.remove(name);
        state.put(name, value);
    }

    private void readGlobal(@NotNull Config2 config) throws RepositoryException {
        String file = config.getConfig().getString("core", null, "attributesfile");
        Path global;
        if (file != null) {
            global = file.startsWith("~/") ? Path.of(Settings.USER_HOME, file.substring(2)) : Path.of(file);
        } else {
            String xdg = System.getenv("XDG_CONFIG_HOME");
            global = (xdg != null ? Path.of(xdg) : Path.of(Settings.USER_HOME, ".config")).resolve("git/attributes");
        }
        if (Files.isRegularFile(global)) {
            parse(read(global), RelativePath.ROOT);
        }
    }

    private void readInfo(@NotNull Config2 config) throws RepositoryException {
        Path info = config.getCommonDir().resolve("info/attributes");
        if (Files.isRegularFile(info)) {
            parse(read(info), RelativePath.ROOT);
        }
    }

    private void parse(@NotNull String text, @NotNull RelativePath dir) {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.split("[ \t]+");
            List<String> assignments = List.of(tokens).subList(1, tokens.length);
            if (tokens[0].startsWith(MACRO_PREFIX)) {
                // macros may only be defined at the top level
                if (dir.isRoot()) {
                    macros.put(tokens[0].substring(MACRO_PREFIX.length()), assignments);
                }
            } else {
                rules.add(new Rule(tokens[0], dir, assignments));
            }
        }
    }

    @NotNull
    private static String read(@NotNull Path file) throws RepositoryException {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /** The root and every directory down to the one holding the path. */
    @NotNull
    private static List<RelativePath> directories(@NotNull RelativePath path) {
        List<RelativePath> dirs = new ArrayList<>();
        for (RelativePath dir = path.getParent(); dir != null; dir = dir.getParent()) {
            dirs.add(0, dir);
        }
        return dirs;
    }

    private static final class Rule {
        @NotNull final Pattern pattern;
        final boolean basename;
        @NotNull final RelativePath dir;
        @NotNull final List<String> tokens;

        Rule(@NotNull String glob, @NotNull RelativePath dir, @NotNull List<String> tokens) {
            this.dir = dir;
            this.tokens = tokens;
            if (glob.endsWith("/")) {
                // a directory pattern never matches a file
                glob = "\u0000";
            }
            this.basename = !glob.contains("/");
            this.pattern = Pattern.compile(toRegex(glob.startsWith("/") ? glob.substring(1) : glob));
        }

        boolean matches(@NotNull RelativePath path) {
            RelativePath relative = path.relativize(dir);
            if (relative == null || relative.isRoot()) {
                return false;
            }
            return pattern.matcher(basename ? relative.getName() : relative.getPath()).matches();
        }

        @NotNull
        private static String toRegex(@NotNull String glob) {
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < glob.length(); i++) {
                char c = glob.charAt(i);
                if (c == '*' && glob.startsWith("**/", i)) {
                    regex.append("(?:.*/)?");
                    i += 2;
                } else if (c == '*' && glob.startsWith("**", i)) {
                    regex.append(".*");
                    i++;
                } else if (c == '*') {
                    regex.append("[^/]*");
                } else if (c == '?') {
                    regex.append("[^/]");
                } else if (c == '[') {
                    int end = glob.indexOf(']', i + 2);
                    if (end < 0) {
                        regex.append("\\[");
                    } else {
                        String set = glob.substring(i + 1, end);
                        regex.append('[').append(set.startsWith("!") ? "^" + set.substring(1) : set).append(']');
                        i = end;
                    }
                } else if (c == '\\' && i + 1 < glob.length()) {
                    regex.append(Pattern.quote(String.valueOf(glob.charAt(++i))));
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return regex.toString();
        }
    }
}
