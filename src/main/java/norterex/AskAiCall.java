/*
 * Asks one Ask AI question about a commit and returns the answer. execute reports progress, then
 * opens the repository only to read the head branch name. It fills the prompt's variables and
 * sends the prompt to the request's LLM with an API key provider built from the AI settings. When
 * the request asks for it, the prompt and the answer are logged.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** One Ask AI question about a commit, its prompt filled with the commit's diff, message and branch, sent to the chosen LLM. */
final class AskAiCall {
    @NotNull
    private final Commit2 commit;
    @NotNull
    private final String diff;
    @NotNull
    private final ConversationRef conversation;
    @NotNull
    private final AskRequest request;
    @NotNull
    private final ExecutionContext executionContext;

    AskAiCall(@NotNull Commit2 commit, @NotNull String diff, @NotNull ConversationRef conversation, @NotNull AskRequest request,
              @NotNull ExecutionContext executionContext) {
        this.commit = commit;
        this.diff = diff;
        this.conversation = conversation;
        this.request = request;
        this.executionContext = executionContext;
    }

    /** The LLM's answer; the message of a missing or refused API key or a failed call as a RepositoryException. */
    @NotNull
    String execute(@NotNull Action3 progress) throws RepositoryException {
        AiProvider llm = request.getLlm();
        progress.setText(DisplayHelper.format("Asking " + llm.getName() + " about " + CommitLabels.format(commit.getId())));
        String branch;
        // The repository is closed right after the branch name is read. Without a head branch, the
        // branch variable becomes an empty string.
        try (Repository7 repository = executionContext.openRepository(conversation)) {
            BranchRef2 head = repository.getHeadBranch();
            branch = head != null ? head.getShortName() : "";
        }
        // Each replace is literal and swaps every occurrence of its variable; the three
        // substitutions run in this order.
        String prompt = request.getPrompt()
                .replace(PromptVariables.variable("commitMessage"), commit.getMessage())
                .replace(PromptVariables.variable("branch"), branch)
                .replace(PromptVariables.variable("gitDiff"), diff);
        if (request.isWriteDebugLog()) {
            AskAiPage.LOG.info("Ask AI: prompt to " + llm.getName() + ":\n" + prompt);
        }
        String answer;
        try {
            // The timeout is given in seconds and passed in milliseconds, so 60 seconds becomes
            // 60000.
            answer = ChatCompletion.complete(llm, "", "", prompt, null, request.getTimeoutSeconds() * 1000,
                                             ApiKeyProviders.create(executionContext.getAiSettings()), conversation);
        } catch (IOException e) {
            // An IOException from the call becomes a RepositoryException that keeps its message
            // and its cause.
            throw new RepositoryException(e.getMessage(), e);
        }
        if (request.isWriteDebugLog()) {
            AskAiPage.LOG.info("Ask AI: answer of " + llm.getName() + ":\n" + answer);
        }
        return answer;
    }

    @NotNull
    Commit2 getCommit() {
        return commit;
    }
}
