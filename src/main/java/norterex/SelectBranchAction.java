package norterex;

/** Selects the branch of a details link in the window (the link's context menu). */
class SelectBranchAction extends Action2 {
  final DetailsActionProvider owner;
  final BranchLink branch;
  SelectBranchAction(DetailsActionProvider owner, String title, BranchLink branch) {
    this.owner = owner;
    this.branch = branch;
    super(title);
  }

  @Override
  protected void execute() {
    this.owner.notifyListener(this.branch.getBranch());
  }
}
