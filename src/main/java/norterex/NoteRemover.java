/*
 * Removes Git notes. describeRemove builds the label, createRemoveCommand wraps removal in a menu
 * action, and canRemove allows closed notes, or any note when the property is set. confirmRemove
 * refuses notes on tags with a warning; otherwise it shows a confirm dialog whose action leads to
 * performRemove, which queues RemoveNoteTask.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoteRemover {
    /**
     * One static instance shared by all removers; canRemove reads its value on each call.
     */
    private static final BooleanProp allowRemoveAllProp = new AllowRemovingAllNotesProperty();

    public static String describeRemove(@Nullable WorkflowScope note) {
        // For a note named "review" on a tag, this gives "Remove 'review' Tag Note"; a null note
        // gives "Remove Note".
        return note != null ? "Remove '" + note.getNote().getName() + "' " + (note.getTag() != null ? "Tag " : "") + "Note" : "Remove Note";
    }

    public static Action2 createRemoveCommand(@NotNull WorkflowScope note, @NotNull ConversationRef conversation, @NotNull GitContext gitContext, @Nullable Supplier provider) {
        return new RemoveNoteCommand(describeRemove(note), note, conversation, gitContext, provider);
    }

    public boolean canRemove(@NotNull WorkflowScope note) {
        // Closed notes are always removable; others only when the property is true.
        return note.getCapabilities().isClosed() || allowRemoveAllProp.getValue();
    }

    public void removeNote(@NotNull WorkflowScope note, @NotNull ConversationRef conversation, @NotNull GitContext gitContext, @Nullable Supplier provider) {
        this.confirmRemove(note, conversation, gitContext, provider);
    }

    final void confirmRemove(@NotNull WorkflowScope note, @NotNull ConversationRef conversation, @NotNull GitContext gitContext, @Nullable Supplier provider) {
        ErrorReporter dialogs = gitContext.getDialogHost();
        if (note.getTag() != null) {
            ErrorDialogs.showWarning("sgGitNoteRemoteNotApplicableForTag", "Remove Note", "Can't remove note from tag.", "Removing Git Notes from tag objects is currently not supported in NorteRex. Use the Git command line to delete the note.", false, dialogs, new DialogOption[0]);
        } else {
            // A null provider leaves the tracker null, so RemoveNoteTask skips workflow cleanup.
            WorkflowBatch tracker = provider != null ? (WorkflowBatch) provider.get() : null;
            ConfirmDialog dialog = new ConfirmDialog("sgGitNoteRemove", "Remove Note", "Do you want to remove the selected note?", "This operation can't be undone.", "Remove", true, dialogs);
            dialog.show(new RemoveNoteAction(this, note, conversation, gitContext, tracker));
        }

    }

    void performRemove(@NotNull WorkflowScope note, @NotNull ConversationRef conversation, @NotNull GitContext gitContext, @Nullable WorkflowBatch tracker) {
        gitContext.getTaskRunner().run(new RemoveNoteTask(this, conversation, tracker, note), new TaskLabel("Remove Note"));
    }
}
