package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the shown repository in a window of the mode (the log window) at a branch's or tag's commit: the commit of the ref
 * selected in the refs pane, else the graph's selected commit; the repository alone without one.
 */
final class ScopedActions {
    private ScopedActions() {
    }

    static void run(@NotNull BranchRef2 ref, @NotNull ConversationRef repository, @NotNull ActionEnvironment env, @NotNull TabMode mode,
                    @NotNull AppContext app) {
        final StandardView view = (StandardView) env.getOwner();
        final RepoEvent event = view.historyPanel.getEvent();
        CommitId commit = null;
        final RefItem item = event != null ? event.getRefs().getSelectedItem() : null;
        if (item != null && item.getRef().equals(ref)) {
            commit = item.getCommitId();
        } else if (event != null && event.getCommitLog().getSelectedCommit() != null) {
            commit = event.getCommitLog().getSelectedCommit().getKey();
        }
        final LogOpener opener = new LogOpener(new TabBranchDetails(view.historyPanel), CommitSelection.EMPTY, app,
                                               new TabTarget(view, env.getStatusSink()));
        if (commit != null) {
            opener.openCommit(commit, mode, null);
        } else {
            opener.open(mode, true);
        }
    }
}
