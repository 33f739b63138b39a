package norterex;

import org.jetbrains.annotations.NotNull;

/** A prompt with the model settings to run it with. */
public record ReplyRequest(@NotNull String prompt, @NotNull EditRequest settings) {
    public @NotNull String getPrompt() {
        return prompt;
    }

    public @NotNull String getText() {
        return prompt;
    }

    public @NotNull EditRequest getSettings() {
        return settings;
    }
}
