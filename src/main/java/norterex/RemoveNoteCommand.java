/*
 * Menu action from NoteRemover.createRemoveCommand. Executing it runs the tag check and
 * confirmation on a new NoteRemover, so removal still needs the user to confirm.
 */
package norterex;

import java.util.function.Supplier;

class RemoveNoteCommand extends Action2 {
    final WorkflowScope note;
    final ConversationRef repository;
    final GitContext gitContext;
    final Supplier workflowSupplier;

    RemoveNoteCommand(String label, WorkflowScope note, ConversationRef repository, GitContext gitContext, Supplier workflowSupplier) {
        super(label);
        this.note = note;
        this.repository = repository;
        this.gitContext = gitContext;
        this.workflowSupplier = workflowSupplier;
    }

    @Override
    protected void execute() {
        (new NoteRemover()).confirmRemove(this.note, this.repository, this.gitContext, this.workflowSupplier);
    }
}
