package norterex;

import org.jetbrains.annotations.NotNull;

/** Whether the user consented to sending a repository's stash diffs to an LLM (granted, denied or not yet asked). */
public final class RewordingGate {
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final AiProvider llm;
    @NotNull
    private final AiSettings settings;

    public RewordingGate(@NotNull ConversationRef repository, @NotNull AiProvider llm, @NotNull AiSettings settings) {
        this.repository = repository;
        this.llm = llm;
        this.settings = settings;
    }

    @NotNull
    public ConsentState getState() {
        return settings.getConsent(repository.getPath().toAbsolutePath(), llm);
    }

    void grant() {
        settings.setConsent(repository.getPath().toAbsolutePath(), llm, ConsentState.granted);
    }
}
