/*
 * Runs an annotation request for the selected commits. A non-interactive request goes straight to
 * the annotator's background annotation. An interactive one runs as a progress job: it opens a
 * repository client for the conversation and computes one diff per selected commit, or one diff
 * for a selected pair. It sends each diff with its commit message to the chat completion and
 * returns a task that shows all answers in one message, or the I/O failure as an error.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A commit annotation asked for on the selected commits: a background-mode one writes its notes as the background
 * annotation does; an interactive one asks the LLM about each selected commit (or the pair) and shows the answer.
 */
final class InteractiveAnnotationTask implements Runnable {
    @NotNull
    private final CommitAnnotator annotator;
    @NotNull
    private final String name;
    @NotNull
    private final AnnotationConfig config;
    private final boolean interactive;
    /**
     * A raw list whose items are cast to Commit2 where used.
     */
    @NotNull
    private final List selection;
    private final boolean pair;
    @NotNull
    private final ApiKeyProvider session;
    @NotNull
    private final AnnotationState repoState;
    @NotNull
    private final ConversationRef conversation;

    InteractiveAnnotationTask(@NotNull CommitAnnotator annotator, @NotNull String name, @NotNull AnnotationConfig config, boolean interactive,
                              @NotNull List selection, boolean pair, @NotNull ApiKeyProvider session, @NotNull AnnotationState repoState,
                              @NotNull ConversationRef conversation, @NotNull GitContext settings) {
        this.annotator = annotator;
        this.name = name;
        this.config = config;
        this.interactive = interactive;
        this.selection = selection;
        this.pair = pair;
        this.session = session;
        this.repoState = repoState;
        this.conversation = conversation;
    }

    @Override
    public void run() {
        if (!interactive) {
            annotator.annotateInBackground(config, selection, session, repoState);
            return;
        }
        annotator.progressSink.execute((clientFactory, progress, cancel, errorReporter) -> {
            List<String> answers = new ArrayList<>();
            try (Repository7 repo = clientFactory.createClientEnvironment(conversation)) {
                if (pair) {
                    // For a pair, one diff between the two selected commits is asked about, with
                    // commit and parent as CommitDiff orders them.
                    CommitDiff diff = CommitDiff.of((Commit2) selection.get(0), (Commit2) selection.get(1), repo.getConfig().getRepository());
                    answers.add(ask(repo, diff.getCommit(), diff.getParent().getId()));
                } else {
                    for (Object item : selection) {
                        Commit2 commit = (Commit2) item;
                        // A commit without parents is diffed with null as its parent.
                        answers.add(ask(repo, commit, commit.getParentCount() > 0 ? commit.getParents().getFirst() : null));
                    }
                }
            } catch (IOException e) {
                String message = e.getMessage();
                return reporter -> ErrorDialogs.showError("sgAiCommitAnnotatorError", "Annotate Commits", "Failed to annotate selected commits.",
                                                          message, false, reporter);
            }
            // Answers are separated by a blank line, each already prefixed with its commit's
            // label.
            String text = String.join("\n\n", answers);
            return reporter -> ErrorDialogs.showMessage("sgAiCommitAnnotation", "Annotate Commits", name, text, false, reporter);
        });
    }

    @NotNull
    private String ask(@NotNull Repository7 repo, @NotNull Commit2 commit, CommitId parent) throws RepositoryException, IOException {
        byte[] diff = CommitActionProvider.computeDiff(commit.getId(), parent, null, config.getDiffLimit(), config.getDiffOptions(), repo);
        // A null diff is taken as exceeding the configured limit and becomes an IOException, which
        // ends the whole job.
        if (diff == null) {
            throw new IOException("The diff of commit " + CommitLabels.format(commit.getId()) + " is too large (limit " + config.getDiffLimit() + " bytes).");
        }
        // The user content is a "Commit message:" heading, the trimmed message and the diff
        // decoded as UTF-8; the configured prompt is passed separately.
        String answer = ChatCompletion.complete(config.getPrompt(), "Commit message:\n" + commit.getMessage().trim() + "\n\n"
                                                                    + new String(diff, StandardCharsets.UTF_8), config.getDiffOptions(),
                                                config.getTimeout(), session, conversation);
        return CommitLabels.format(commit.getId()) + ": " + answer;
    }
}
