package norterex;

import org.jetbrains.annotations.NotNull;

/** Texts for the commits a branch is ahead of or behind another; the two can stand side by side ("↑2↓3"). */
public final class CountFormatter {
    private CountFormatter() {
    }

    @NotNull
    public static String formatAhead(int count) {
        return "\u2191" + count;
    }

    @NotNull
    public static String formatBehind(int count) {
        return "\u2193" + count;
    }
}
