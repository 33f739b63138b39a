/*
 * Menu action that passes a branch snapshot's content and the captured repository root to the
 * owning menu's patch applier when performed.
 */
package norterex;

class OpenFileAction extends Action2 {
  final BranchSnapshot snapshot;
  final ConversationRef selection;
  final BranchActionsMenu owner;

  OpenFileAction(BranchActionsMenu owner, String name, BranchSnapshot snapshot, ConversationRef selection) {
    super(name);
    this.owner = owner;
    this.snapshot = snapshot;
    this.selection = selection;
  }

  @Override
  protected void execute() {
    this.owner.patchApplier.apply(this.snapshot.getContent(), this.selection);
  }
}
