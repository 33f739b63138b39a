package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The prompt the stash reworder sends a stash's diff with, and the LLM it goes to. */
public final class StashPrompt {
    @NotNull
    final PromptConfig config;

    private StashPrompt(@NotNull PromptConfig config) {
        this.config = config;
    }

    @NotNull
    public static StashPrompt from(@NotNull PromptConfig config) {
        return new StashPrompt(config);
    }

    /** The LLM of the AI configuration the prompt goes to. */
    @NotNull
    public AiProvider getModel() {
        return config.llm;
    }

    @NotNull
    public String getModelName() {
        return config.model;
    }

    @NotNull
    public String getPrompt() {
        return config.prompt;
    }

    public int getDiffLimit() {
        return config.diffLimit;
    }

    @Nullable
    public Integer getTokenLimit() {
        return config.tokenLimit;
    }
}
