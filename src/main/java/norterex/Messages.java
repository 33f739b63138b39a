package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Texts shown to the user. The program has one language, so a text is its own translation.
 */
public final class Messages {
    @NotNull
    public static String get(@NotNull String text) {
        return text;
    }

    private Messages() {
    }
}
