/*
 * Menu action that copies the branch ref's revision string to the clipboard through Cleanup.
 */
package norterex;

class CopyRevisionAction extends Action2 {
  final BranchRef2 ref;

  CopyRevisionAction(BranchActionsMenu owner, String name, BranchRef2 ref) {
    super(name);
    this.ref = ref;
  }

  @Override
  protected void execute() {
    Cleanup.copyToClipboard(this.ref.getRevisionString());
  }
}
