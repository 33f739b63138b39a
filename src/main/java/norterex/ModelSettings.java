package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A commit message prompt of the AI configuration as the composer uses it: the LLM and model, the limits and the prompt. */
public final class ModelSettings {
    @NotNull
    private final PromptConfig prompt;

    public ModelSettings(@NotNull PromptConfig prompt) {
        this.prompt = prompt;
    }

    @NotNull
    public AiProvider getProvider() {
        return prompt.llm;
    }

    @NotNull
    public String getModelName() {
        return prompt.model;
    }

    @Nullable
    public Integer getTokenLimit() {
        return prompt.tokenLimit;
    }

    @NotNull
    public ModelDescriptor getDescriptor() {
        return new ModelDescriptor(prompt.llm.getKind());
    }

    /** Diffs longer than this many bytes are not sent ("maxDiffSize" of the prompt's section). */
    public int getMaxDiffSize() {
        return prompt.diffLimit;
    }

    /** The diff's context lines; null: git's default (the AI configuration has no key for it). */
    @Nullable
    public Integer getContextLines() {
        return null;
    }

    /**
     * The prompt's text with its variables ({{ gitDiff }}, {{ commitMessage }}, {{ branch }}, {{ amend }}, or the old ${name})
     * filled in; a prompt that names no diff gets the diff after it.
     */
    @NotNull
    public String buildPrompt(boolean amend, @NotNull String diff, @NotNull String message, @Nullable String branch) {
        String text = prompt.prompt;
        boolean hasDiff = text.contains(PromptVariables.variable("gitDiff")) || text.contains(PromptVariables.legacyVariable("gitDiff"));
        text = fill(text, "commitMessage", message);
        text = fill(text, "branch", branch != null ? branch : "");
        text = fill(text, "amend", String.valueOf(amend));
        text = fill(text, "gitDiff", diff);
        return hasDiff ? text : text + "\n\n" + diff;
    }

    @NotNull
    private static String fill(@NotNull String text, @NotNull String name, @NotNull String value) {
        return text.replace(PromptVariables.variable(name), value).replace(PromptVariables.legacyVariable(name), value);
    }
}
