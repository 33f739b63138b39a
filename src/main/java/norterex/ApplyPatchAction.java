/*
 * Menu action that bundles a commit id, branch ref and branch status into a CommitPatch. When
 * performed, it has the owning menu's patch applier apply that patch to the captured repository
 * root.
 */
package norterex;

class ApplyPatchAction extends Action2 {
  final CommitId commitId;
  final BranchRef2 ref;
  final BranchStatus status;
  final ConversationRef selection;
  final BranchActionsMenu owner;

  ApplyPatchAction(BranchActionsMenu owner, String name, CommitId commitId, BranchRef2 ref, BranchStatus status, ConversationRef selection) {
    super(name);
    this.owner = owner;
    this.commitId = commitId;
    this.ref = ref;
    this.status = status;
    this.selection = selection;
  }

  @Override
  protected void execute() {
    this.owner.patchApplier.apply(new CommitPatch(this.commitId, this.ref, this.status), this.selection);
  }
}
