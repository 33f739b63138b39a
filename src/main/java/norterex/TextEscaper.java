package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Shows line separators, tabs and other control characters of a text as escapes (for diagnostics and the Low-level Properties page), and reads them back. */
final class TextEscaper {
    private static final Pattern ESCAPE = Pattern.compile("\\\\(\\\\|[nrt]|u[0-9a-fA-F]{4})");

    private TextEscaper() {
    }

    @NotNull
    static String escape(@NotNull String text) {
        StringBuilder result = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                case '\\' -> result.append("\\\\");
                default -> {
                    if (c < ' ') {
                        result.append(String.format("\\u%04x", (int) c));
                    } else {
                        result.append(c);
                    }
                }
            }
        }
        return result.toString();
    }

    /** The text as {@link #escape} gave it, read back; a backslash that starts no escape stays. */
    @NotNull
    static String unescape(@NotNull String text) {
        return ESCAPE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1).charAt(0)) {
            case 'n' -> "\n";
            case 'r' -> "\r";
            case 't' -> "\t";
            case 'u' -> String.valueOf((char) Integer.parseInt(m.group(1).substring(1), 16));
            default -> "\\";
        }));
    }
}
