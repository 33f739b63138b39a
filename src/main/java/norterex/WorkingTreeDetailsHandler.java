/*
 * Working-tree counterpart of the log details action. It accepts every item and reports itself as
 * a working tree. It opens the selected commit in a wt tab, or just the wt tab when no commit is
 * selected.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class WorkingTreeDetailsHandler extends BranchDetailsAction {
  private final LogOpener logCommand;

  public WorkingTreeDetailsHandler(BranchDetailsItem backref, LogOpener logCommand) {
    super(backref);
    this.logCommand = logCommand;
    // Called once logCommand is set; the log variant does not call update in its constructor.
    update();
  }

  protected boolean isApplicable(@NotNull BranchDetailsItem item) {
    return true;
  }

  @Override
  protected boolean isWorkingTree() {
    return true;
  }

  protected void logTarget(@NotNull BranchDetailsItem target) {
    BranchDetailsItem selectedBranch = target;
    final SelectedCommit refCmb = selectedBranch.getSelectedCommit(false);
    if (refCmb != null) {
      this.logCommand.openCommit(refCmb.getCommit(), TabMode.wt, null);
    }
    else {
      this.logCommand.open(TabMode.wt, true);
    }
  }

}
