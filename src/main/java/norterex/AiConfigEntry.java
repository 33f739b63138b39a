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
        List<AnnotationConfig> annotations = new java.util.ArrayList<>();
        for (String id : config.getSubsections(AnnotationConfig.SECTION)) {
            AnnotationConfig annotation = AnnotationConfig.read(config, id, entry.providers);
            if (annotation != null) {
                annotations.add(annotation);
            }
        }
        entry.entries = List.copyOf(annotations);
        // the program's setup writes the configuration into the file "norterex-ai" and includes it
        entry.generated = config.getValues("include", null, "path").stream()
                .anyMatch(path -> path != null && (path.replace('\\', '/').endsWith("/norterex-ai") || path.equals("norterex-ai")));
        return entry;
    }

    /** The notes ref the Ask AI answers asked in the background are written to, as workflows ("ask-ai"). */
    public static final RelativePath NOTES_NAMESPACE = RelativePath.of("norterex/ai/ask");
    /** The notes ref that tells which commits already have an Ask AI answer: the same one. */
    public static final RelativePath ASK = NOTES_NAMESPACE;

    /** The diff size, in bytes, an Ask AI question sends at most unless the user sets another. */
    public int getDiffSizeLimit() {
        return PromptConfig.DEFAULT_DIFF_LIMIT;
    }

    /** The context lines around each change of the diff an Ask AI question sends (git's default). */
    public int getDiffContextLines() {
        return 3;
    }

    /** The time an Ask AI question may take. */
    public int getTimeoutSeconds() {
        return AnnotationConfig.DEFAULT_TIMEOUT_SECONDS;
    }

    /** The configuration of a repository that has none. */
    public static final AiConfigEntry EMPTY = new AiConfigEntry(List.of());

    private @NotNull List<AnnotationConfig> entries = List.of();

    /** The commit annotations ("norterex-ai-commit-annotation.&lt;id&gt;" sections). */
    public @NotNull List<AnnotationConfig> getEntries() {
        return entries;
    }

    /** The notes refs the commit annotations write to. */
    public @NotNull List<RelativePath> getNotesRefs() {
        return entries.stream().map(AnnotationConfig::getNotesRef).filter(java.util.Objects::nonNull).distinct().toList();
    }

    private boolean generated;

    /** Where the repository's AI configuration comes from: none if it names no LLM, the program's setup, or the user's own config. */
    public @NotNull AiConfigSource getSource() {
        return providers.isEmpty() ? AiConfigSource.missing : generated ? AiConfigSource.generated : AiConfigSource.present;
    }

    public @NotNull List<PromptConfig> getCommitMessagePrompts() {
        return commitMessagePrompts;
    }

    /** The prompt of the "norterex-ai-stash-message" section, or null. */
    public @org.jetbrains.annotations.Nullable StashPrompt getRewordPrompt() {
        return rewordPrompt;
    }
}
