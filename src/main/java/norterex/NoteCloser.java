/*
 * Decides whether a note may be closed and starts closing after confirmation. closeNote shows a
 * confirm dialog whose accept action is a CloseNoteCommand, which queues CloseNoteTask. With the
 * no-argument constructor, store is null; closing still runs but no listener update follows.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoteCloser {
    @Nullable
    final WorkflowExecutor store;

    public static String describeClose(@Nullable WorkflowScope note) {
        // A note named "review" gives "Close 'review' Note"; a null note gives the generic label.
        return note != null ? "Close '" + note.getNote().getName() + "' Note" : "Close Note";
    }

    public NoteCloser() {
        this(null);
    }

    public NoteCloser(@Nullable WorkflowExecutor store) {
        this.store = store;
    }

    public boolean canClose(@NotNull WorkflowScope note) {
        WorkflowEntry entry = WorkflowBatch.find(note);
        // All four must hold: an entry exists, its state is terminal, the note isn't already
        // closed, and it is writable.
        return entry != null && entry.getState().isTerminal() && !note.getCapabilities().isClosed() && note.getCapabilities().isWritable();
    }

    public void closeNote(@NotNull WorkflowScope note, @NotNull ConversationRef conversation, @NotNull GitContext gitContext) {
        ConfirmDialog dialog = new ConfirmDialog(
                "sgGitNoteClose",
                "Close Note",
                "Do you want to close the selected note?",
                "This will hide the selected note from the GUI. The raw note will still remain in the repository.",
                "Close",
                false,
                gitContext.getDialogHost()
        );
        dialog.show(new CloseNoteCommand(this, gitContext, conversation, note));
    }
}
