package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * What a repository tab offers its AI workers (commit annotation, stash rewording): a refresh of the tab after they
 * changed its repository, and the workflows their notes are pending in.
 */
final class EditorHost implements RepoRefresher {
    @NotNull
    private final RepoControls controls;
    @NotNull
    private final WorkflowManager workflowManager;
    @NotNull
    private final AppContext app;

    EditorHost(@NotNull RepoControls controls, @NotNull WorkflowManager workflowManager, @NotNull AppContext app) {
        this.controls = controls;
        this.workflowManager = workflowManager;
        this.app = app;
    }

    /** Runs on the UI thread; a closed tab is not refreshed. */
    @Override
    public void refresh(@NotNull ConversationRef conversation) {
        Cleanup.assertEdt();
        if (!controls.disposed) {
            controls.refreshSilently();
        }
    }

    @NotNull
    @Override
    public WorkflowExecutor getWorkflowExecutor() {
        return app.getNotesStore();
    }

    @NotNull
    @Override
    public WorkflowManager getWorkflowManager() {
        return workflowManager;
    }
}
