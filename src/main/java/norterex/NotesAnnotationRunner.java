/*
 * Runs the queued Ask AI calls one at a time, in the map's order, and records each result in its
 * workflow's note. Listeners are told about each note as it is written. A call that throws becomes
 * a FAILED state with an "ERROR: " answer, and the loop goes on to the next call. A failure to
 * open the repository or write the note is reported, and the loop also goes on. The finally block
 * clears the progress indicator. It then removes every workflow's task and refreshes the
 * conversation on the EDT, even if the loop threw.
 */
package norterex;

import java.util.Map;
import java.util.SequencedMap;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the background Ask AI questions one after another and writes each answer (or its failure) into the commit's
 * Ask AI note; then the tab's pending workflows are cleared and the tab refreshed.
 */
final class NotesAnnotationRunner implements Runnable {
    @NotNull
    private final SequencedMap<AskWorkflow, AskAiCall> calls;
    @NotNull
    private final AskRequest request;
    @NotNull
    private final ExecutionContext executionContext;
    @NotNull
    private final ConversationRef conversation;
    @NotNull
    private final WorkflowExecutor workflowExecutor;
    @NotNull
    private final WorkflowManager workflowManager;
    @NotNull
    private final RepoRefresher notesWriter;

    NotesAnnotationRunner(@NotNull SequencedMap<AskWorkflow, AskAiCall> calls, @NotNull AskRequest request,
                          @NotNull ExecutionContext executionContext, @NotNull ConversationRef conversation,
                          @NotNull WorkflowExecutor workflowExecutor, @NotNull WorkflowManager workflowManager,
                          @NotNull RepoRefresher notesWriter) {
        this.calls = calls;
        this.request = request;
        this.executionContext = executionContext;
        this.conversation = conversation;
        this.workflowExecutor = workflowExecutor;
        this.workflowManager = workflowManager;
        this.notesWriter = notesWriter;
    }

    @Override
    public void run() {
        executionContext.updateProgress(true, DisplayHelper.format("Asking AI"), this);
        try {
            for (Map.Entry<AskWorkflow, AskAiCall> entry : calls.entrySet()) {
                // Starts as COMPLETED and switches to FAILED only when the call throws.
                WorkflowState state = WorkflowState.COMPLETED;
                String answer;
                try {
                    answer = entry.getValue().execute(Action3.NONE);
                } catch (RepositoryException e) {
                    AskAiPage.LOG.warn("Ask AI failed: " + e.getMessage(), e);
                    state = WorkflowState.FAILED;
                    answer = "ERROR: " + e.getMessage();
                }
                // A repository is opened for each entry and closed by try-with-resources before
                // the next call, so no handle is held while a call runs.
                try (Repository7 repository = executionContext.openRepository(conversation)) {
                    NotesWorkflowHandle written = new WorkflowManager2(repository).advanceWorkflow(
                            entry.getKey().getHandle(), state, AskAiPage.createTemplate(request, answer), CommandOutput.NULL);
                    // Listeners get the handle that advanceWorkflow returned, not the entry's
                    // earlier handle.
                    workflowExecutor.updateListener(repository.getRootTree(), listener -> listener.onWorkflowUpdated(written));
                } catch (RepositoryException e) {
                    executionContext.reportFailure(e.getMessage(), this);
                }
            }
        } finally {
            executionContext.updateProgress(false, null, this);
            // Task removal and the refresh run on the EDT executor whether or not every note was
            // written.
            executionContext.getEdtExecutor().execute(() -> {
                for (AskWorkflow workflow : calls.keySet()) {
                    workflowManager.removeTask(workflow.getHandle());
                }
                notesWriter.refresh(conversation);
            });
        }
    }
}
