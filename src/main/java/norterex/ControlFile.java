/*
 * Parses an update's control file from UTF-8 text into its digest algorithm, relaunch path, ignore
 * and preserve predicates, and entries keyed by relative path. read is the only way to build one,
 * since the constructor is private. It walks the lines once, and a later digest or relaunch line
 * overwrites an earlier one. A line with the wrong field count, or whose values fail with
 * IllegalArgumentException or MalformedURLException, becomes a ControlFileException quoting it.
 * The getters then return what was parsed.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The control file of an update ("control-N" in the updates directory), one tab-separated line each:
 * "digest" and the algorithm's name; "relaunch" and the launcher's path in the installation;
 * "ignore" or "preserve" and a regular expression over installation-relative paths; or an
 * {@link EntryType} name, the entry's path, its checksum, its file name in the update repository
 * (empty for a file inside an archive), its size and its download URL (may be empty).
 * Empty lines and lines starting with '#' are skipped.
 */
public final class ControlFile {
    @NotNull private final DigestAlgorithm digestAlgorithm;
    @NotNull private final String relaunchPath;
    @NotNull private final List<Predicate<String>> ignorePatterns;
    @NotNull private final List<Predicate<String>> preservePatterns;
    @NotNull private final Map<RelativePath, ControlEntry> entries;

    private ControlFile(@NotNull DigestAlgorithm digestAlgorithm, @NotNull String relaunchPath, @NotNull List<Predicate<String>> ignorePatterns,
                        @NotNull List<Predicate<String>> preservePatterns, @NotNull Map<RelativePath, ControlEntry> entries) {
        this.digestAlgorithm = digestAlgorithm;
        this.relaunchPath = relaunchPath;
        this.ignorePatterns = ignorePatterns;
        this.preservePatterns = preservePatterns;
        this.entries = entries;
    }

    @NotNull
    public static ControlFile read(@NotNull InputStream in) throws IOException {
        // These are the values when the file has no digest or relaunch line: SHA-1 and an empty
        // path.
        DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA_1;
        String relaunchPath = "";
        final List<Predicate<String>> ignorePatterns = new ArrayList<>();
        final List<Predicate<String>> preservePatterns = new ArrayList<>();
        // Insertion order keeps getEntries in file order; a repeated path keeps its first position
        // but takes the last line's values.
        final Map<RelativePath, ControlEntry> entries = new LinkedHashMap<>();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so an entry line ending in a tab (empty
            // URL) still splits into the six fields that field() demands.
            final String[] fields = line.split("\t", -1);
            try {
                switch (fields[0]) {
                    // Each keyword line must have exactly two fields, so a stray extra tab, even
                    // with nothing after it, makes the line invalid.
                    case "digest" -> digestAlgorithm = DigestAlgorithm.forName(field(fields, 1, 2, line));
                    case "relaunch" -> relaunchPath = field(fields, 1, 2, line);
                    case "ignore" -> ignorePatterns.add(Pattern.compile(field(fields, 1, 2, line)).asMatchPredicate());
                    case "preserve" -> preservePatterns.add(Pattern.compile(field(fields, 1, 2, line)).asMatchPredicate());
                    default -> {
                        // An unknown first field makes valueOf throw IllegalArgumentException,
                        // which the catch below reports as an invalid line.
                        final EntryType type = EntryType.valueOf(fields[0]);
                        final RelativePath path = RelativePath.of(field(fields, 1, 6, line));
                        final String repositoryName = field(fields, 3, 6, line);
                        final String url = field(fields, 5, 6, line);
                        // An empty repository name and an empty URL are stored as null, and the
                        // size must parse as a long.
                        entries.put(path, new ControlEntry(path, field(fields, 2, 6, line), repositoryName.isEmpty() ? null : repositoryName,
                                                           url.isEmpty() ? null : URI.create(url).toURL(), type, Long.parseLong(field(fields, 4, 6, line))));
                    }
                }
            } catch (IllegalArgumentException | MalformedURLException e) {
                // unknown key or entry type, algorithm, pattern, number or URL
                throw invalidLine(line);
            }
        }
        return new ControlFile(digestAlgorithm, relaunchPath, ignorePatterns, preservePatterns, entries);
    }

    @NotNull
    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    @NotNull
    public String getRelaunchPath() {
        return relaunchPath;
    }

    @NotNull
    public List<Predicate<String>> getIgnorePatterns() {
        return ignorePatterns;
    }

    @NotNull
    public List<Predicate<String>> getPreservePatterns() {
        return preservePatterns;
    }

    @NotNull
    public Collection<ControlEntry> getEntries() {
        // This is a view of the map's values, in the order their paths first appeared.
        return entries.values();
    }

    @Nullable
    public ControlEntry getEntry(@NotNull RelativePath path) {
        // Returns null when no entry line had this path.
        return entries.get(path);
    }

    @NotNull
    private static String field(@NotNull String[] fields, int index, int count, @NotNull String line) throws ControlFileException {
        // The whole line's count is checked, not just whether index exists, so every field read
        // requires exactly count fields.
        if (fields.length != count) {
            throw invalidLine(line);
        }
        return fields[index];
    }

    @NotNull
    private static ControlFileException invalidLine(@NotNull String line) {
        // The first text quotes the line, and the second only says that the update's control file
        // is damaged.
        return new ControlFileException("Invalid control file line '" + line + "'.", "The control file of the update is damaged.");
    }
}
