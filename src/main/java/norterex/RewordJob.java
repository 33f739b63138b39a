package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the LLM of a stash prompt for a stash message: posts the prompt and the stash's diff to the LLM's
 * chat/completions endpoint with the user's API key, and keeps the answer (or the error) for the reworder.
 */
final class RewordJob implements Runnable {
    private static final int TIMEOUT_MILLIS = 60000;

    @NotNull
    private final ConversationRef repository;
    @NotNull
    final CommitId commitId;
    @NotNull
    final String subject;
    @NotNull
    private final String diff;
    @NotNull
    private final StashPrompt prompt;
    @NotNull
    private final ApiKeyProvider apiKeyProvider;
    @NotNull
    private final ExecutionContext context;
    @NotNull
    final String prefix;
    // what is reworded: "stash" or "commit"
    @NotNull
    private final String kind;
    @Nullable
    volatile String generated;
    @Nullable
    volatile String error;

    RewordJob(@NotNull ConversationRef repository, @NotNull CommitId commitId, @NotNull String subject, @NotNull String diff,
              @NotNull StashPrompt prompt, @NotNull ApiKeyProvider apiKeyProvider, @NotNull ExecutionContext context, @NotNull String prefix,
              @NotNull String kind) {
        this.repository = repository;
        this.commitId = commitId;
        this.subject = subject;
        this.diff = diff;
        this.prompt = prompt;
        this.apiKeyProvider = apiKeyProvider;
        this.context = context;
        this.prefix = prefix;
        this.kind = kind;
    }

    @Override
    public void run() {
        AiProvider llm = prompt.getModel();
        if (apiKeyProvider.getCredentials(repository, llm) == null) {
            error = "Can't reword the " + kind + " " + CommitLabels.format(commitId) + ": no API key is set for the LLM '" + llm.getName() + "'.";
            return;
        }
        try {
            // the prompt with its variables filled as Compose fills them (the diff in it), as the user's message
            String text = new ModelSettings(prompt.config).buildPrompt(false, diff, subject,
                                                                       repository.getBranch() != null ? repository.getBranch().getName() : null);
            generated = ChatCompletion.complete(llm, prompt.getModelName(), "", text, prompt.getTokenLimit(), TIMEOUT_MILLIS,
                                                apiKeyProvider, repository);
        } catch (IOException e) {
            StashRewordingService.log.warn(prefix + "request failed", e);
            error = e.getMessage();
        }
    }
}
