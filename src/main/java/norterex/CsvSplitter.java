/*
 * Splits the text at the separator, drops blank parts and compiles each trimmed part into a regex;
 * matches then tries the patterns in order and stops at the first full match, so with no patterns
 * no name matches.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** A list of file name patterns separated by a character; {@code *} stands for any text and {@code ?} for one character. */
final class CsvSplitter {
    @NotNull
    private final List<Pattern> patterns = new ArrayList<>();

    CsvSplitter(@NotNull String text, char separator) {
        // Pattern.quote makes separators that are regex metacharacters, such as '|' or '.', split
        // literally.
        for (String part : text.split(Pattern.quote(String.valueOf(separator)))) {
            String pattern = part.trim();
            if (!pattern.isEmpty()) {
                patterns.add(toRegex(pattern));
            }
        }
    }

    /** Whether one of the patterns matches the whole name. */
    boolean matches(@NotNull String name) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static Pattern toRegex(@NotNull String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Before each wildcard, the pending literal run is quoted as a whole, so "*.java"
            // becomes ".*" followed by a quoted ".java".
            if (c == '*' || c == '?') {
                if (!literal.isEmpty()) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        // Flushes text after the last wildcard; a pattern without wildcards becomes one quoted
        // literal that only the exact name matches.
        if (!literal.isEmpty()) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets * and ? also match line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
