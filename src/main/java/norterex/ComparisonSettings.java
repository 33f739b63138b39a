/*
 * Holds four comparison flags and applies them through normalize, which maps a line to the key
 * under which lines that count as equal match. equal and equalTokens compare whole lines or
 * substrings by that key, and Comparison.create uses it to give lines their shared ids. DEFAULT
 * counts every difference.
 */
package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** How lines and tokens are compared: which whitespace, case and line separator differences count. */
public final class ComparisonSettings {
    public static final ComparisonSettings DEFAULT = new ComparisonSettings(false, false, false, false);

    private final boolean ignoreAllWhitespace;
    private final boolean ignoreOuterWhitespace;
    private final boolean ignoreCase;
    private final boolean ignoreLineEndings;

    public ComparisonSettings(boolean ignoreAllWhitespace, boolean ignoreOuterWhitespace, boolean ignoreCase, boolean ignoreLineEndings) {
        this.ignoreAllWhitespace = ignoreAllWhitespace;
        this.ignoreOuterWhitespace = ignoreOuterWhitespace;
        this.ignoreCase = ignoreCase;
        this.ignoreLineEndings = ignoreLineEndings;
    }

    /** The form of the line in which lines that count as equal are equal. */
    @NotNull
    public String normalize(@NotNull String line) {
        // Splits the line into its content and its trailing line separator, so the whitespace and
        // case rules never touch the separator.
        int length = LineEndingUtil.getLengthWithoutNewlines(line);
        String content = line.substring(0, length);
        // With line endings ignored, "a\r\n" and "a\n" both normalize to "a".
        String separator = ignoreLineEndings ? "" : line.substring(length);
        // Removing all whitespace takes precedence, so when it is set the outer-whitespace flag
        // has no further effect.
        if (ignoreAllWhitespace) {
            StringBuilder buf = new StringBuilder(content.length());
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                if (!WhitespaceUtil.isWhitespace(c)) {
                    buf.append(c);
                }
            }
            content = buf.toString();
        } else if (ignoreOuterWhitespace) {
            content = content.strip();
        }
        if (ignoreCase) {
            // Locale.ROOT keeps lowercasing independent of the default locale.
            content = content.toLowerCase(Locale.ROOT);
        }
        // Example: with ignoreOuterWhitespace and ignoreCase, "  Foo \n" gives "foo\n".
        return content + separator;
    }

    public boolean equal(@NotNull String left, @NotNull String right) {
        // Identical texts are accepted without normalizing either side.
        return left.equals(right) || normalize(left).equals(normalize(right));
    }

    public boolean equalTokens(@NotNull String leftText, int leftStart, int leftEnd, @NotNull String rightText, int rightStart, int rightEnd) {
        // The ranges are start-inclusive and end-exclusive, as substring takes them.
        return equal(leftText.substring(leftStart, leftEnd), rightText.substring(rightStart, rightEnd));
    }

    @Override
    public String toString() {
        return "ignoreAllWhitespace=" + ignoreAllWhitespace + ";ignoreOuterWhitespace=" + ignoreOuterWhitespace + ";ignoreCase=" + ignoreCase
                + ";ignoreLineEndings=" + ignoreLineEndings;
    }
}
