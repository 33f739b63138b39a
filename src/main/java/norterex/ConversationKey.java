package norterex;

import org.jetbrains.annotations.NotNull;

/** The composer draft: prompt text and model settings. */
public record ConversationKey(@NotNull String prompt, @NotNull EditRequest options) {
    /** The draft with its settings normalized to what the agent's configuration offers. */
    static @NotNull ConversationKey of(@NotNull String prompt, @NotNull EditRequest options, @NotNull AgentConfig2 config) {
        return new ConversationKey(prompt, config.normalize(options));
    }

    /** The draft with its line ends unified. */
    public @NotNull ConversationKey normalized() {
        return new ConversationKey(prompt.replace("\r\n", "\n").replace('\r', '\n'), options);
    }
}
