/*
 * Action that is enabled only while the owner's output text has a selected range, and whose
 * execute calls copySelection on that owner.
 */
package norterex;

class DeleteSelectedTask extends Action2 {

    final AgentTextContextHandler owner;

    DeleteSelectedTask(AgentTextContextHandler owner, String text) {
        super(text);
        this.owner = owner;

        refresh();
    }

    @Override
    protected boolean isEnabled() {
        return owner.owner.outputText.getSelectionCount() > 0;
    }

    @Override
    protected void execute() {
        owner.owner.copySelection();
    }
}
