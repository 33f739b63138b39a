/*
 * Holds everything a confirmed note removal needs and runs that removal as a background task,
 * handing all of it to the remover when the task runs.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The answer to the remove-note confirmation: removes the note in the background. */
class RemoveNoteAction extends Task {
    private final @NotNull NoteRemover remover;
    private final @NotNull WorkflowScope note;
    private final @NotNull ConversationRef conversation;
    private final @NotNull GitContext gitContext;
    /**
     * May be null; it reaches performRemove as it is.
     */
    private final @Nullable WorkflowBatch tracker;

    RemoveNoteAction(@NotNull NoteRemover remover, @NotNull WorkflowScope note, @NotNull ConversationRef conversation,
                     @NotNull GitContext gitContext, @Nullable WorkflowBatch tracker) {
        this.remover = remover;
        this.note = note;
        this.conversation = conversation;
        this.gitContext = gitContext;
        this.tracker = tracker;
    }

    @Override
    protected void run() {
        // The remover gets the same five values the constructor took.
        remover.performRemove(note, conversation, gitContext, tracker);
    }
}
