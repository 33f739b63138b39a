package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The AI configuration of a repository: the LLMs it offers. */
public final class AiConfigEntry {
    private final @NotNull List<AiProvider> providers;

    public AiConfigEntry(@NotNull List<AiProvider> providers) {
        this.providers = List.copyOf(providers);
    }

    public @NotNull List<AiProvider> getProviders() {
        return providers;
    }

    private @NotNull List<PromptConfig> commitMessagePrompts = List.of();
    private @org.jetbrains.annotations.Nullable StashPrompt rewordPrompt;

    /**
     * Reads the AI configuration from a repository's git config: the LLMs ("norterex-ai-llm.&lt;id&gt;": name, kind, url),
     * the commit message prompts ("norterex-ai-commit-message.&lt;name&gt;") and the stash message prompt
     * ("norterex-ai-stash-message"); a prompt has llm, model, prompt, maxDiffSize and maxTokens.
     */
    public static @NotNull AiConfigEntry read(@NotNull Repository config, @NotNull FileSystemAccess context) throws AiConfigException {
        config.refreshIfChanged();
        List<AiProvider> providers = new java.util.ArrayList<>();
        for (String id : config.getSubsections("norterex-ai-llm")) {
            String kind = config.getString("norterex-ai-llm", id, "kind");
            if (kind != null && !kind.equalsIgnoreCase(ProviderKind.OPENAI.getId())) {
                throw new AiConfigException("norterex-ai-llm." + id + ".kind: unknown LLM kind '" + kind + "'");
            }
            String name = config.getString("norterex-ai-llm", id, "name");
            providers.add(new AiProvider(id, name != null ? name : id, ProviderKind.OPENAI, config.getString("norterex-ai-llm", id, "url")));
        }
        AiConfigEntry entry = new AiConfigEntry(providers);
        List<PromptConfig> prompts = new java.util.ArrayList<>();
        for (String name : config.getSubsections("norterex-ai-commit-message")) {
            PromptConfig prompt = PromptConfig.read(config, "norterex-ai-commit-message", name, entry.providers);
            if (prompt != null) {
                prompts.add(prompt);
            }
        }
        entry.commitMessagePrompts = List.copyOf(prompts);
        PromptConfig stashPrompt = PromptConfig.read(config, "norterex-ai-stash-message", null, entry.providers);
        entry.rewordPrompt = stashPrompt != null ? StashPrompt.from(stashPrompt) : null;
        return entry;
    }

    public @NotNull List<PromptConfig> getCommitMessagePrompts() {
        return commitMessagePrompts;
    }

    /** The prompt of the "norterex-ai-stash-message" section, or null. */
    public @org.jetbrains.annotations.Nullable StashPrompt getRewordPrompt() {
        return rewordPrompt;
    }
}
