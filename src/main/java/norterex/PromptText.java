package norterex;

import org.jetbrains.annotations.NotNull;

/** The prompt an Ask AI note was written for. */
public record PromptText(@NotNull String text) {
    public @NotNull String getText() {
        return text;
    }
}
