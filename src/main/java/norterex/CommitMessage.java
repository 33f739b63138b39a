package norterex;

import org.jetbrains.annotations.NotNull;

/** A proposed commit message: its text, the part of it selected at first, and the line separator it uses. */
public record CommitMessage(@NotNull String text, @NotNull IntRange selection, @NotNull String lineSeparator) {
    @NotNull
    public static CommitMessage of(@NotNull String text, @NotNull IntRange selection, @NotNull String lineSeparator) {
        return new CommitMessage(text, selection, lineSeparator);
    }
}
