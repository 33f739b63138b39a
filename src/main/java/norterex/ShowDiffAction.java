/*
 * Menu action for a branch ref and a commit entry. Performing it calls DiffLauncher.show with the
 * commit's id (getId(true)), the captured root, and the owning menu's context and view options.
 */
package norterex;

class ShowDiffAction extends Action2 {
  final BranchRef2 ref;
  final CommitEntry commit;
  final ConversationRef selection;
  final BranchActionsMenu owner;

  ShowDiffAction(BranchActionsMenu owner, String name, BranchRef2 ref, CommitEntry commitEntry, ConversationRef selection) {
    super(name);
    this.owner = owner;
    this.ref = ref;
    this.commit = commitEntry;
    this.selection = selection;
  }

  @Override
  protected void execute() {
    DiffLauncher.show(this.ref, this.commit.getCommit().getId(true), this.selection, this.owner.context,
                            this.owner.viewOptions);
  }
}
