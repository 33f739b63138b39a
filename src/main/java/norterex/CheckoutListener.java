/*
 * Acts on the answer of the check-out prompt. chosen reads the session's current selection and may
 * store its formatted form in the conversation's properties under REMOTE_OVERRIDE. It then submits
 * a CheckoutSelectionTask labelled "Checkout" for the commit. chosen relies on the session already
 * holding an answer, which is the case when CheckoutSession.start calls it after OK.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * Hears the check-out prompt's answer: remembers it for the repository when the user wants the last choice kept
 * (CheckoutAction.lastPromptProp), then checks the commit out as answered.
 */
final class CheckoutListener {
    @NotNull
    private final CheckoutSession session;
    @NotNull
    private final ConversationRef conversation;
    @NotNull
    private final ActionEnvironment env;
    @NotNull
    private final AppContext settings;
    @NotNull
    private final ErrorReporter context;
    @NotNull
    private final String remoteOrigin;
    @NotNull
    private final CommitId commitId;

    CheckoutListener(@NotNull CheckoutSession session, @NotNull ConversationRef conversation, @NotNull RepoOpener opener,
                     @NotNull ActionEnvironment env, @NotNull AppContext settings, @NotNull ErrorReporter context,
                     @NotNull String remoteOrigin, @NotNull CommitId commitId) {
        this.session = session;
        this.conversation = conversation;
        this.env = env;
        this.settings = settings;
        this.context = context;
        this.remoteOrigin = remoteOrigin;
        this.commitId = commitId;
    }

    void chosen() {
        final CheckoutSelection selection = session.getSelection();
        // The answer is stored only when the keep-last-choice preference is on and the answer
        // differs from remoteOrigin. For example, choosing a local branch while remoteOrigin is
        // "HEAD" stores "local".
        if (CheckoutAction.lastPromptProp.getValue() && !selection.format().equals(remoteOrigin)) {
            conversation.getStoredProps().put(PropertyKeys.REMOTE_OVERRIDE, selection.format());
        }
        // The task takes the window owner from the environment and the git settings from the
        // application config. Its errors go to the given reporter.
        new CheckoutSelectionTask(conversation, commitId, selection, env.getOwner(), settings, settings.getConfig().getGitSettings(), context)
                .submit(new TaskLabel("Checkout"));
    }
}
