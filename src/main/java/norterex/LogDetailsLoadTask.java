/*
 * Loads branch and tag state for one selected commit in the background and shows it in the log
 * view on the event-dispatch thread. CommitFilesUpdater creates it together with a tree task and
 * queues it from startDetails after the tree result is applied. It reuses that tree task's
 * repository path, start commit, log table, refs and previous details. Results and failures are
 * applied only while the updater still refers to this task.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LogDetailsLoadTask implements QueuedTask {

    final CommitFilesUpdater owner;

    private final LogTreeLoadTask treeTask;
    @NotNull private final CommitEntry commit;

    /**
     * Set by startDetails before queueing, so the task is submitted at most once.
     */
    boolean finished;

    LogDetailsLoadTask(CommitFilesUpdater owner, LogTreeLoadTask treeTask, @NotNull final CommitEntry commit) {
        this.owner = owner;
        this.treeTask = treeTask;
        this.commit = commit;
    }

    @Override
    public String getName() {
        return "Git-Log-Load-Details";
    }

    @Override
    public void run(@NotNull final CancelToken token) {
        try {
            // Cancellation is checked before and after opening the repository and again before
            // posting. A cancelled run posts the failure callback without a dialog.
            GraphException.checkCancelled(token);

            final LogBranchState pendingDetails;
            try (Repository6 repo = treeTask.openRepository()) {
                GraphException.checkCancelled(token);
                pendingDetails = LogBranchState.load(treeTask.start.getCommitId(), treeTask.logTable, treeTask.tree.getRefNames(),
                                                     repo, token,
                                                     treeTask.prevDetails);
                // The tag state is written straight onto the commit entry that the log view is
                // later given.
                commit.setTagState(TagState.load(treeTask.start.getCommitId(), treeTask.logTable, repo));
            }

            GraphException.checkCancelled(token);
            owner.repo.executeInEdt(walker -> {
                if (!isCurrent()) {
                    return;
                }
                owner.pendingDetails = pendingDetails;
                owner.logView.showDetails(commit, treeTask.logRef, pendingDetails, true);
            });
        } catch (GraphException g) {
            CommitFilesUpdater.LOG.info("Operation cancelled.");
            CommitFilesUpdater.LOG.debug(g.getMessage(), g);
            owner.repo.executeInEdt(failureCallback(null));
        } catch (RepositoryException i) {
            CommitFilesUpdater.LOG.error(i.getMessage(), i);
            owner.repo.executeInEdt(failureCallback(i));
        }
    }

    /**
     * On failure the commit is shown without branch state and pendingDetails is cleared, so the
     * next tree task gets no previous details. Only repository errors open a dialog.
     */
    private EdtTask failureCallback(@Nullable final RepositoryException i) {
        return walker -> {
            if (!isCurrent()) {
                return;
            }
            owner.pendingDetails = null;
            owner.logView.showDetails(commit, treeTask.logRef, null, true);
            if (i != null) {
                ErrorDialogs.showError(i, false, walker);
            }
        };
    }

    private boolean isCurrent() {
        Cleanup.assertEdt();
        return owner.detailsTask == this && !owner.isDisposed();
    }
}
