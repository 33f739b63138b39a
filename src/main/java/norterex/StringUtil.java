package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** The index of the first character of the text that is one of the given characters, or -1. */
    public static int indexOfAny(@NotNull String text, @NotNull String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
