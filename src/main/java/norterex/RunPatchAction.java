/*
 * Menu action that calls PatchRunner.run with the ref and the captured root. It also passes the
 * owner's current repository and its context's shell and target, all read only when the action is
 * performed.
 */
package norterex;

class RunPatchAction extends Action2 {
  final BranchRef2 ref;
  final ConversationRef selection;
  final BranchActionsMenu owner;

  RunPatchAction(BranchActionsMenu owner, String name, BranchRef2 ref, ConversationRef selection) {
    super(name);
    this.owner = owner;
    this.ref = ref;
    this.selection = selection;
  }

  @Override
  protected void execute() {
    PatchRunner.run(this.ref, this.selection, this.owner.repositoryProvider.getRepository(), this.owner.context.getShell(),
                              this.owner.context.getTarget());
  }
}
