/*
 * Removes a note while holding the repository lock, in two steps. It first cleans up workflow
 * resources when the tracker has an entry for the note, then deletes the note from the workflow
 * log if it is still there. The cleanup result becomes the task result.
 */
package norterex;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RemoveNoteTask implements LockingTask {
    final ConversationRef repository;
    final WorkflowBatch workflow;
    final WorkflowScope note;

    RemoveNoteTask(NoteRemover remover, ConversationRef repository, WorkflowBatch tracker, WorkflowScope note) {
        this.repository = repository;
        this.workflow = tracker;
        this.note = note;
    }

    @Override
    @NotNull
    public Set getLockedResources() {
        return Set.of(this.repository.getLockKey());
    }

    @Override
    @Nullable
    public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext context, @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        // With no tracker, or no entry for this note, cleanup is skipped.
        WorkflowEntry entry = this.workflow != null ? this.workflow.entryFor(this.note) : null;
        WorkflowResult status;
        if (entry != null) {
            progress.setText("Cleaning up workflow resources");

            try {
                status = this.workflow.cleanUp(this.note);
                if (!status.isSuccess()) {
                    // An unsuccessful cleanup throws before the removal step, so the note stays in
                    // place.
                    throw new GraphException();
                }
            } catch (IOException e) {
                // I/O failures during cleanup are wrapped with a message, and the note is not
                // removed.
                throw new RepositoryException(e, "Failed to clean up workflow resources before removing the note.", e.getMessage());
            }
        } else {
            // When cleanup is skipped, the result is a success with no detail.
            status = new WorkflowResult(true, null);
        }

        progress.setText("Removing Git note");

        try (Repository7 env = host.createClientEnvironment(this.repository)) {
            WorkflowLog lookup = env.getWorkflowLog();
            // Only remove the note if it still exists.
            if (lookup.read(this.note.getNote().getRef(), this.note.getCommit()) != null) {
                lookup.remove(this.note.getNote().getRef(), this.note.getCommit(), context.getWorkflowLog());
            }
        }

        // The result reflects only the cleanup step, not the removal.
        return status.toTaskResult();
    }
}
