/*
 * Menu action bound to one branch ref, its status and a repository root. Performing it hands all
 * three to the owning menu's commit executor, with null as the fourth argument.
 */
package norterex;

class ExecuteCommitsAction extends Action2 {
  final BranchRef2 ref;
  final BranchStatus status;
  final ConversationRef selection;
  final BranchActionsMenu owner;

  ExecuteCommitsAction(BranchActionsMenu owner, String name, BranchRef2 ref, BranchStatus status, ConversationRef selection) {
    super(name);
    this.owner = owner;
    this.ref = ref;
    this.status = status;
    this.selection = selection;
  }

  @Override
  protected void execute() {
    this.owner.commitExecutor.execute(this.ref, this.status, this.selection, null);
  }
}
