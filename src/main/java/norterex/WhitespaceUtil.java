package norterex;

/** Whitespace within a line: line separators are not whitespace here. */
public final class WhitespaceUtil {
    private WhitespaceUtil() {
    }

    public static boolean isWhitespace(char c) {
        return !LineEndingUtil.isNewlineChar(c) && Character.isWhitespace(c);
    }

    public static boolean isWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the non-empty range holds only whitespace. */
    public static boolean isWhitespaceRange(String text, int start, int end) {
        if (end <= start) {
            return false;
        }
        for (int i = start; i < end; i++) {
            if (!isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
