package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Picks the commit message prompt of an AI configuration: the one the AI settings mark active, else the first. */
public final class PromptResolver {
    private PromptResolver() {
    }

    @Nullable
    public static PromptConfig resolve(@NotNull AiConfigEntry config, @NotNull AiSettings settings) {
        List<PromptConfig> prompts = config.getCommitMessagePrompts();
        String active = settings.getActiveCommitMessageGeneration();
        for (PromptConfig prompt : prompts) {
            if (prompt.name.equals(active)) {
                return prompt;
            }
        }
        return prompts.isEmpty() ? null : prompts.getFirst();
    }
}
