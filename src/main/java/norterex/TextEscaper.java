package norterex;

import org.jetbrains.annotations.NotNull;

/** Shows line separators, tabs and other control characters of a text as escapes, for diagnostics. */
final class TextEscaper {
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
}
