/*
 * Handles the answer to the choice dialog in AbstractEditMessage.edit: the failed-command option
 * restarts the edit with the editor's saved message, and the commit option uses the message read
 * when the dialog opened.
 */
package norterex;

class UseMessageChoice extends ChoiceAction {
    final CommitContext commit;
    final String commitMessage;
    final AbstractEditMessage editor;

    UseMessageChoice(AbstractEditMessage editor, CommitContext commit, String message) {
        this.editor = editor;
        this.commit = commit;
        this.commitMessage = message;
    }

    @Override
    protected void fromFailedCommand() {
        this.editor.applyMessage(this.commit, this.editor.savedMessage);
    }

    @Override
    protected void fromCommit() {
        this.editor.applyMessage(this.commit, this.commitMessage);
    }
}
