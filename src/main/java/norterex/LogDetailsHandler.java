/*
 * Details action that accepts every item and opens the item's selected commit in a log tab, or
 * just opens the log tab when no commit is selected.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LogDetailsHandler extends BranchDetailsAction {
  private final LogOpener logCommand;

  public LogDetailsHandler(BranchDetailsItem backref, LogOpener log) {
    super(backref);
    this.logCommand = log;
  }

  protected boolean isApplicable(@NotNull BranchDetailsItem item) {
    return true;
  }

  protected void logTarget(@NotNull BranchDetailsItem target) {
    BranchDetailsItem selectedBranch = target;
    final SelectedCommit refCmb = selectedBranch.getSelectedCommit(false);
    if (refCmb != null) {
      this.logCommand.openCommit(refCmb.getCommit(), TabMode.log, null);
    }
    else {
      this.logCommand.open(TabMode.log, true);
    }
  }

}
