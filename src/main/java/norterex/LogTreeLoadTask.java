/*
 * Computes in the background the tree diff between a start commit and an optional end commit, then
 * returns an EDT callback that applies it to the log view, files panel and state sink. needsDiff
 * decides whether a diff is computed at all. forceRefresh is passed to TreeDiff.compute and
 * host.setCommits. The callback checks before each stage that this is still the updater's tree
 * task, updates the log view, publishes the diff and then lets the updater start the details task.
 * Cancellation and repository errors yield a callback that resets the loading state.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LogTreeLoadTask implements LoadTask {

    final CommitIdRef start;
    private final CommitIdRef end;
    @Nullable final CommitEntry startFile;
    @Nullable private final CommitEntry endFile;
    final ConversationRef logRef;
    @NotNull final CommitIndex tree;
    /**
     * Taken from the tree at construction, so the details task reads the same table.
     */
    @NotNull final GraphData logTable;
    @Nullable final LogBranchState prevDetails;
    final boolean needsDiff;
    final boolean forceRefresh;

    final CommitFilesUpdater owner;

    LogTreeLoadTask(CommitFilesUpdater owner, @NotNull final CommitIdRef start, @Nullable final CommitIdRef end,
                    @NotNull final ConversationRef logRef,
                    @Nullable final CommitEntry startFile, @Nullable final CommitEntry endFile,
                    @NotNull final CommitIndex tree, @Nullable final LogBranchState prevDetails,
                    boolean needsDiff, boolean forceRefresh) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.startFile = startFile;
        this.endFile = endFile;
        this.logRef = logRef;
        this.tree = tree;
        this.logTable = tree.getLogTable();
        this.prevDetails = prevDetails;
        this.needsDiff = needsDiff;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public String getTaskName() {
        return "Git-Log-Load-Tree";
    }

    @Nullable
    @Override
    public EdtTask run(@NotNull final CancelToken token) throws GraphException {
        try {
            GraphException.checkCancelled(token);
            CommitFilesUpdater.LOG.debug("Starting log file table update for " + logRef
                                  + " (target=" + start + ";source=" + end + ")");

            final TreeDiff diff;
            try (Repository6 repository = openRepository()) {
                diff = needsDiff
                       ? TreeDiff.compute(start, end,
                                             false, forceRefresh, repository, token)
                       : null;
            }

            // A requested diff that comes back null is handled like a cancellation, with no
            // dialog.
            if (needsDiff && diff == null) {
                return failureCallback(null);
            }
            return walker -> {
                if (!isCurrent()) {
                    return;
                }
                // When both entries exist, the log view shows the diff's removed and merged files.
                // With no start entry it shows only the count. Otherwise, for a range or while
                // details are still queued, the start commit is shown with no branch state.
                if (endFile != null && startFile != null) {
                    final TreeDiff currentDiff = Check.require(diff);
                    owner.pendingDetails = null;
                    owner.logView.updateFiles(startFile, endFile, currentDiff.getRemoved(), currentDiff.getMerged(), logRef);
                } else if (startFile == null) {
                    owner.pendingDetails = null;
                    owner.logView.setCount(owner.selectedCount);
                } else if (end != null || owner.detailsTask != null && !owner.detailsTask.finished) {
                    // pendingDetails is kept for a single commit.
                    if (end != null) {
                        owner.pendingDetails = null;
                    }
                    owner.logView.showDetails(startFile, logRef, null, true);
                }

                // Checked again because the view calls above may have replaced this task or
                // disposed a control.
                if (!isCurrent()) {
                    return;
                }

                // The panel and state sink are updated only when a diff was computed.
                if (diff != null) {
                    owner.host.setCommits(logRef, start, end, diff.getAdded(), diff.getRemoved(), forceRefresh);
                    owner.stateSink.setCommits(logRef, start, end);
                }

                // Details are queued only while this task is still current.
                if (isCurrent()) {
                    owner.startDetails();
                }
            };
        } catch (GraphException g) {
            CommitFilesUpdater.LOG.info("Operation cancelled.");
            CommitFilesUpdater.LOG.debug(g.getMessage(), g);
            return failureCallback(null);
        } catch (RepositoryException i) {
            CommitFilesUpdater.LOG.error(i.getMessage(), i);
            return failureCallback(i);
        }
    }

    // the repository is read with the pure-Java store, in the loading thread
    final Repository6 openRepository() {
        return Repository6.openWithPolicy(logRef.getPath(), null, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
    }

    /**
     * Clears the loading indicator and loaded only for diff loads, so the updater's filter
     * listener can reload later. Only repository errors open a dialog.
     */
    private EdtTask failureCallback(@Nullable final RepositoryException i) {
        return walker -> {
            if (!isCurrent()) {
                return;
            }

            if (needsDiff) {
                owner.host.setLoading(false);
                owner.loaded = false;
            }
            if (i != null) {
                ErrorDialogs.showError(i, false, walker);
            }
        };
    }

    /**
     * Current means the updater still references this very task and neither control is disposed.
     */
    private boolean isCurrent() {
        Cleanup.assertEdt();
        return owner.treeTask == this && !owner.isDisposed();
    }
}
