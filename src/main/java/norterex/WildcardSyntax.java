/*
 * Turns filter text into a predicate by translating it to a java.util.regex pattern. Runs of
 * ordinary characters become quoted literals, and each wildcard becomes a regex piece.
 */
package norterex;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Filter text with wildcards, found anywhere in a string: "*" stands for any characters, "?" for one. */
public final class WildcardSyntax implements PatternSyntax {
    public static final WildcardSyntax INSTANCE = new WildcardSyntax();

    private WildcardSyntax() {
    }

    @NotNull
    @Override
    public Predicate<String> createPattern(@NotNull String text, boolean ignoreCase) {
        StringBuilder regEx = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '*' || c == '?') {
                if (!literal.isEmpty()) {
                    // Quoting keeps regex characters in the text, such as '.' or '(', literal.
                    regEx.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regEx.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (!literal.isEmpty()) {
            regEx.append(Pattern.quote(literal.toString()));
        }
        Pattern pattern = Pattern.compile(regEx.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        // This uses find, not matches. For example, "a*c" becomes \Qa\E.*\Qc\E and accepts
        // "xabcx", and empty text gives an empty regex that accepts every string.
        return value -> pattern.matcher(value).find();
    }
}
