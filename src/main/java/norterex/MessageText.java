package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit message's text as the user gave it. */
public record MessageText(@NotNull String text) {
    @NotNull
    public static MessageText of(@NotNull String text) {
        return new MessageText(text);
    }
}
