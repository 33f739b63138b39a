package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the Ask AI dialog's Ask starts: the question about the chosen commits, asked now with the answer shown, or in
 * the background with the answers written into the commits' Ask AI notes.
 */
final class AskAiJob extends Task {
    @NotNull
    private final AskAiPage page;
    @NotNull
    private final ConversationRef project;
    @NotNull
    private final ExecutionContext options;
    @NotNull
    private final EditorListener executor;
    @NotNull
    private final GitContext gitContext;
    @NotNull
    private final RepoRefresher notesWriter;

    /** @param factory the command that opened the dialog */
    AskAiJob(@NotNull DiffViewFactory factory, @NotNull AskAiPage page, @NotNull ConversationRef project,
             @NotNull ExecutionContext options, @NotNull EditorListener executor, @NotNull GitContext gitContext,
             @NotNull RepoRefresher notesWriter) {
        this.page = page;
        this.project = project;
        this.options = options;
        this.executor = executor;
        this.gitContext = gitContext;
        this.notesWriter = notesWriter;
    }

    @Override
    protected void run() {
        AskRequest request = page.lastRequest;
        AskTarget target = page.lastTarget;
        if (request == null || target == null) {
            return;
        }
        if (request.isBackground()) {
            options.getDispatcher().execute(() -> AskAiPage.runAnnotations(project, request, target.getCommits(), notesWriter, options, executor));
        } else {
            AskAiPage.runAnnotation(project, request, target.getCommits().getFirst(), options, executor, gitContext);
        }
    }
}
