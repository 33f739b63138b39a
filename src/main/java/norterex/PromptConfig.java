package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A prompt of the AI configuration (a "norterex-ai-commit-message.&lt;name&gt;" or "norterex-ai-stash-message" section):
 * the LLM it goes to, the model, the prompt text and the diff size and token limits.
 */
public final class PromptConfig {
    // a diff above this many bytes is not sent, unless the section's maxDiffSize says otherwise
    static final int DEFAULT_DIFF_LIMIT = 65536;

    @NotNull
    final String name;
    @NotNull
    final AiProvider llm;
    @NotNull
    final String model;
    @NotNull
    final String prompt;
    final int diffLimit;
    @Nullable
    final Integer tokenLimit;

    PromptConfig(@NotNull String name, @NotNull AiProvider llm, @NotNull String model, @NotNull String prompt, int diffLimit, @Nullable Integer tokenLimit) {
        this.name = name;
        this.llm = llm;
        this.model = model;
        this.prompt = prompt;
        this.diffLimit = diffLimit;
        this.tokenLimit = tokenLimit;
    }

    /** The prompt of a config section, or null if it names no LLM of the configuration or has no prompt. */
    @Nullable
    static PromptConfig read(@NotNull Repository config, @NotNull String section, @Nullable String subsection, @NotNull java.util.List<AiProvider> providers) {
        String llmId = config.getString(section, subsection, "llm");
        String prompt = config.getString(section, subsection, "prompt");
        AiProvider llm = providers.stream().filter(p -> p.getId().equals(llmId)).findFirst().orElse(null);
        if (llm == null || prompt == null || prompt.isBlank()) {
            return null;
        }
        String model = config.getString(section, subsection, "model");
        return new PromptConfig(subsection != null ? subsection : section, llm, model != null ? model : "", prompt,
                                parseInt(config.getString(section, subsection, "maxDiffSize"), DEFAULT_DIFF_LIMIT),
                                config.getString(section, subsection, "maxTokens") != null ? parseInt(config.getString(section, subsection, "maxTokens"), 0) : null);
    }

    private static int parseInt(@Nullable String value, int defaultValue) {
        try {
            return value != null ? Integer.parseInt(value.strip()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
