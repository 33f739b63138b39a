package norterex;

import org.jetbrains.annotations.NotNull;

/** String helpers. */
public final class Strings {
    private Strings() {
    }

    public static boolean containsChar(@NotNull String text, char c) {
        return text.indexOf(c) >= 0;
    }

    /** Removes {@code c} from both ends of {@code text}. */
    @NotNull
    public static String stripChar(@NotNull String text, char c) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == c) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(start, end);
    }
}
