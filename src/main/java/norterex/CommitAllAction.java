/*
 * Handles the Commit All button: reads the include-untracked checkbox, stores that choice if Don't
 * show again is ticked, and closes the dialog with result 2 (checked) or 3 (unchecked), which the
 * dialog's listener turns into its stagedFiles or untrackedFiles set.
 */
package norterex;

class CommitAllAction extends Action2
{
    final ChoiceStore choiceStore;
    final CommitAllDialog dialog;
    
    CommitAllAction(final CommitAllDialog dialog, final String s, final ChoiceStore choiceStore) {
        super(s);
        this.dialog = dialog;
        this.choiceStore = choiceStore;
    }
    
    @Override
    protected void execute() {
        // Without a checkbox, which exists only when a default was given, the dialog closes with
        // result 2, the same as a ticked box.
        if (this.dialog.includeUntrackedBox == null) {
            this.dialog.finish(2);
            return;
        }
        final boolean includeUntracked = this.dialog.includeUntrackedBox.isSelected();
        if (this.dialog.dontShowAgainButton != null && this.dialog.dontShowAgainButton.getSelection()) {
            this.choiceStore.remember(includeUntracked ? 2 : 1);
        }
        this.dialog.finish(includeUntracked ? 2 : 3);
    }
}
