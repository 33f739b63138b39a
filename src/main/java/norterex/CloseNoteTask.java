/*
 * Closes a note in the background while holding the repository lock. It advances the note's
 * workflow entry with its capabilities resolved, then, when the closer has an executor and the
 * repository has a path, returns a UI-thread step that gives the new targets to that path's
 * workflow listeners.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CloseNoteTask implements LockingTask {
    final CloseNoteCommand command;

    CloseNoteTask(CloseNoteCommand command) {
        this.command = command;
    }

    @Override
    @NotNull
    public Set getLockedResources() {
        // Locks only this repository's key, so other tasks on the same repository wait until
        // closing finishes.
        return Set.of(this.command.repository.getLockKey());
    }

    @Override
    @Nullable
    public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext context, @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        try (Repository7 env = host.createClientEnvironment(this.command.repository)) {
            WorkflowEntry entry = WorkflowBatch.find(this.command.note);
            // The entry must exist; canClose offers closing only when WorkflowBatch.find returns
            // one.
            Check.isTrue(entry != null);
            final NotesWorkflowHandle targets = (new WorkflowManager2(env)).advanceWorkflow(entry.toSnapshot(), entry.getState(), this.command.note.getCapabilities().resolve(false), context.getWorkflowLog());
            final Path path = this.command.repository.getPath();
            if (this.command.closer.store != null && path != null) {
                // The lambda runs later on the UI thread; targets and path are final so that it
                // can capture them.
                return dialogs -> this.command.closer.store.updateListener(path, (Consumer<WorkflowListener>) listener -> listener.onWorkflowUpdated(targets));
            }

            // Returning null means no follow-up step runs, as when there is no executor or no
            // repository path.
            return null;
        }
    }
}
