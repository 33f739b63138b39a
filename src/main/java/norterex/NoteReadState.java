/*
 * Tracks read and unread status of notes. canToggleRead gates both entry points.
 * createToggleReadCommand builds a menu action whose label and flag come from a freshly created
 * workflow entry, and toggleRead marks a note read at once. Both end in setRead, which tells the
 * executor's listeners for the repository path about the change: onWorkflowUpdated for read,
 * onWorkflowStarted for unread.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoteReadState {
    @NotNull
    private final WorkflowExecutor executor;

    public NoteReadState(@NotNull WorkflowExecutor store) {
        this.executor = store;
    }

    public boolean canToggleRead(@NotNull WorkflowScope context) {
        WorkflowEntry entry = WorkflowBatch.find(context);
        return entry != null && entry.getState().isTerminal() && context.getCapabilities().isWritable();
    }

    @Nullable
    public Action2 createToggleReadCommand(@NotNull WorkflowScope note, @NotNull ConversationRef thread, @NotNull Supplier factory) {
        if (!this.canToggleRead(note)) {
            return null;
        } else {
            Path threadPath = thread.getPath();
            if (threadPath == null) {
                return null;
            } else {
                // Takes a fresh entry from the supplied factory rather than the one
                // WorkflowBatch.find returns.
                WorkflowEntry oldEntry = this.findNoteState(note, factory);
                if (oldEntry == null) {
                    return null;
                } else {
                    NotesWorkflowHandle newTargets = oldEntry.toSnapshot();
                    // A one-shot entry offers Unread, any other offers Read; for example, note
                    // "ci" with an entry that isn't one-shot gives "Mark 'ci' Note as Read" with
                    // the flag true.
                    boolean markAsRead = !oldEntry.isOneShot();
                    StringBuilder label = new StringBuilder();
                    label.append("Mark '");
                    label.append(note.getNote().getName());
                    label.append("' Note as ");
                    label.append(markAsRead ? "Read" : "Unread");
                    return new MarkReadCommand(this, label.toString(), threadPath, newTargets, markAsRead);
                }
            }
        }
    }

    public void toggleRead(@NotNull WorkflowScope context, @NotNull ConversationRef conversation, @NotNull GitContext gitContext) {
        // Callers must check canToggleRead first; this method asserts it.
        Check.isTrue(this.canToggleRead(context));
        Path path = conversation.getPath();
        if (path == null) {
            // Without a path there is no listener key, so it returns without notifying anyone.
            return;
        }

        WorkflowEntry entry = WorkflowBatch.find(context);
        Check.isTrue(entry != null);
        // Always marks the note as read, unlike the menu command, which may mark it unread.
        this.setRead(path, entry.toSnapshot(), true);
    }

    @Nullable
    WorkflowEntry findNoteState(@NotNull final WorkflowScope note, @NotNull Supplier provider) {
        // A null factory from the supplier means no state, so no command is built.
        WorkflowFactory factory = (WorkflowFactory) provider.get();
        if (factory == null) {
            return null;
        } else {
            WorkflowBatch tracker = factory.create(List.of(note));
            // The batch is built for this one note; an empty batch yields null.
            return !tracker.isEmpty() ? tracker.entryFor(note) : null;
        }
    }

    void setRead(@NotNull Path path, @NotNull final NotesWorkflowHandle newTargets, final boolean isRead) {
        this.executor.updateListener(path, new Consumer<WorkflowListener>() {
            public void accept(WorkflowListener listener) {
                if (isRead) {
                    listener.onWorkflowUpdated(newTargets);
                } else {
                    listener.onWorkflowStarted(newTargets);
                }

            }
        });
    }
}
