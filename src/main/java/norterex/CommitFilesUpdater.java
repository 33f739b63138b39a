/*
 * Keeps the files panel, log view and state sink in step with the commits selected in the log, on
 * the event-dispatch thread. setSelection reduces the selected entries to a range of one or two
 * commits, or to no range, and then either keeps what the host already shows or passes the range
 * to applyRange. applyRange cancels earlier work and starts a LogTreeLoadTask on the task runner.
 * When that task's result is applied, startDetails queues at most one LogDetailsLoadTask for a
 * single commit. Both task types read and write fields of this object, and they drop their results
 * once treeTask or detailsTask no longer refers to them.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitFilesUpdater {

    /**
     * The logger is shared with both task classes.
     */
    static final Logger LOG = LoggerFactory.getLogger("norterex.std.commit.files.updater");

    final CommitFilesPanel host;
    @NotNull final SearchModel logView;
    private final LoadTaskRunner taskRunner;
    private final TaskQueue detailsQueue;
    @NotNull private final AppContext context;
    @NotNull final DisposableTarget repo;
    final ViewUpdater stateSink;

    /**
     * The range last applied. When the host already shows two commits, they are kept in the host's
     * order.
     */
    @Nullable private CommitIdRef selectedStart;
    @Nullable private CommitIdRef selectedEnd;
    /**
     * The count given to logView.setCount when there is no start entry or no range.
     */
    int selectedCount;
    /**
     * True once the current range has been loaded for a filter or a merge view. The change
     * listener reloads while it is false, and a failed diff load resets it.
     */
    boolean loaded;
    @NotNull private List selection = Collections.emptyList();
    @Nullable private ConversationRef currentCommit;
    @Nullable private CommitIndex currentTree;
    /**
     * Branch state from the last details load. The next tree task gets it as its previous details,
     * and setSelection asks LogBranchState whether it needs a rebuild.
     */
    @Nullable LogBranchState pendingDetails;

    /**
     * These hold the latest tasks. A finished task applies its result only while it is still the
     * one referenced here, so replacing or nulling these fields discards older results.
     */
    @Nullable LogTreeLoadTask treeTask;
    @Nullable LogDetailsLoadTask detailsTask;

    public CommitFilesUpdater(@NotNull final CommitFilesPanel host, @NotNull final SearchModel logView,
                              @NotNull final ViewUpdater stateSink,
                              @NotNull final AppContext context, @NotNull final DisposableTarget repo) {

        this.host = host;
        this.logView = logView;
        this.stateSink = stateSink;
        // The runner gets the host's disposal state and a callback that switches the host's
        // loading indicator.
        this.taskRunner = new LoadTaskRunner(() -> host.getControl().isDisposed(),
                                         loading -> {
                                             // the loading indicator is not switched on for the range that is already shown
                                             if (loading && host.matchesCommits(currentCommit, selectedStart, selectedEnd)) {
                                                 return;
                                             }
                                             host.setLoading(loading);
                                         },
                                         repo, new RefreshQueue(context.getExecutor()));
        this.detailsQueue = new RefreshQueue(context.getExecutor());
        this.context = context;
        this.repo = repo;

        // Reloads with a diff once a filter is active while the range is not yet loaded.
        // reloadCurrent does nothing until a start, a log and a tree are known.
        host.addChangeListener(() -> {
            Cleanup.assertEdt();
            if (!loaded && host.hasFilter()) {
                reloadCurrent();
            }
        });
    }

    public void setSelection(@NotNull final List entries, @Nullable final ConversationRef logRef,
                             @Nullable final CommitIndex tree, final boolean forceLoad) {
        Cleanup.assertEdt();

        // Entries without a commit id are dropped, so newSelection can be shorter than entries.
        final List newSelection = (List) entries.stream()
                                         .map(entry -> ((CommitEntry) entry).getCommitId())
                                         .filter(Objects::nonNull)
                                         .collect(Collectors.toList());
        boolean sameSelection = Objects.equals(selection, newSelection);
        // A rebuild is needed only for exactly one commit with a tree. That is the case when the
        // selection changed, or when LogBranchState reports the pending details as outdated for
        // the tree's refs and log table.
        boolean requiresRebuild = newSelection.size() == 1 && tree != null
                                  && (!sameSelection
                                      || LogBranchState.isRebuildNeeded(tree.getRefNames(),
                                                                        tree.getLogTable(),
                                                                        pendingDetails));
        // With the same selection and log there is nothing to do, unless a rebuild or a forced
        // load is asked for.
        if (sameSelection && CommitUtils.isSame(currentCommit, logRef)
            && !requiresRebuild && !forceLoad) {
            return;
        }

        selection = newSelection;
        // An empty selection or more than two commits gives no range. For example, five selected
        // commits give a null range with count 5, which applyRange shows through logView.setCount.
        if (newSelection.isEmpty() || newSelection.contains(null) || newSelection.size() > 2) {
            setRange(null, null, newSelection.size(), logRef, tree);
            return;
        }

        final CommitIdRef start;
        final CommitIdRef end;
        if (entries.size() == 2) {
            final CommitEntry firstEntry = (CommitEntry) entries.get(0);
            final CommitEntry secondEntry = (CommitEntry) entries.get(1);

            final CommitId firstId = firstEntry.getCommitId();
            final CommitId secondId = secondEntry.getCommitId();
            if (firstId == null || secondId == null) {
                setRange(null, null, newSelection.size(), logRef, tree);
                return;
            }

            // orders the two selected commits into target and source
            final ChangeBatch pair =
                    RangeOrder.orderPair(firstEntry, new CommitIdRef(firstId), secondEntry, new CommitIdRef(secondId));

            start = (CommitIdRef) pair.first;
            end = (CommitIdRef) pair.second;
        } else {
            // Reached for one entry, or when more entries than ids were given. A second id, if
            // present, becomes end without going through RangeOrder.
            final CommitId id = (CommitId) newSelection.getFirst();
            start = new CommitIdRef(id);
            end = newSelection.size() == 2 ? new CommitIdRef((CommitId) newSelection.get(1)) : null;
        }

        // startsFromOwn is true when the host already shows logRef with this start and end.
        // startsFromOther is true only when the host shows neither this order nor the reverse.
        final boolean startsFromOwn = host.matchesCommits(logRef, start, end);
        boolean startsFromOther = !startsFromOwn
                                  && !host.matchesCommits(logRef, end, start);
        if (!startsFromOther) {
            // repoContext tells whether the host was showing the previously stored range, in
            // either order.
            boolean repoContext = host.matchesCommits(currentCommit, selectedStart, selectedEnd)
                                  || host.matchesCommits(currentCommit, selectedEnd, selectedStart);
            currentCommit = logRef;
            currentTree = tree;
            // Only if the host was not showing the old range are loads cancelled and the new range
            // stored. loaded is then reset to the merge-view state.
            if (!repoContext) {
                // For example, with start A and end B and the host showing B then A, selectedStart
                // becomes B.
                selectedStart = startsFromOwn ? start : end;
                selectedEnd = startsFromOwn ? end : start;
                treeTask = null;
                cancelDetails();
                taskRunner.cancel();
                loaded = host.isMergeView();
                if (!requiresRebuild && !loaded && host.hasFilter()) {
                    reloadCurrent();
                }
            }
            // Without a rebuild the host's content stays as it is. A rebuild falls through to
            // applyRange.
            if (!requiresRebuild) {
                return;
            }
        }

        // The load is forced only when the host shows neither order of the range.
        applyRange(start, end, null, logRef, tree, startsFromOther);
    }

    /**
     * Applies a range only if start, end or a given count differs from the stored values. The load
     * passed to applyRange is always forced.
     */
    public void setRange(@Nullable final CommitIdRef start, @Nullable final CommitIdRef end,
                         @Nullable final Integer selectedCommits, @Nullable final ConversationRef logRef,
                         @Nullable final CommitIndex tree) {
        Cleanup.assertEdt();

        if (!Objects.equals(start, selectedStart)
            || !Objects.equals(end, selectedEnd)
            || (selectedCommits != null && selectedCommits != selectedCount)) {
            applyRange(start, end, selectedCommits, logRef, tree, true);
        }
    }

    /**
     * Cancels both loads and forgets the log, tree and details. The stored range and count are
     * kept, so a later setRange with the same range and count does nothing.
     */
    public void reset() {
        treeTask = null;
        cancelDetails();
        taskRunner.cancel();

        currentCommit = null;
        currentTree = null;
        pendingDetails = null;
    }

    private void applyRange(@Nullable final CommitIdRef start, @Nullable final CommitIdRef end,
                            @Nullable final Integer selectedCommitCount,
                            @Nullable final ConversationRef logRef, @Nullable final CommitIndex tree, boolean force) {
        Cleanup.assertEdt();

        // Nulling treeTask first makes any earlier tree result be discarded.
        treeTask = null;
        cancelDetails();

        // A null argument keeps the current log or tree.
        final ConversationRef actualLogRef = logRef != null ? logRef : currentCommit;
        final CommitIndex actualTree = tree != null ? tree : currentTree;
        // loaded survives only if the range and log are unchanged. It is set anyway when a filter
        // is active.
        if (!Objects.equals(start, selectedStart)
            || !Objects.equals(end, selectedEnd)
            || !CommitUtils.isSame(actualLogRef, currentCommit)) {
            loaded = false;
        }
        loaded = loaded || host.hasFilter();

        selectedStart = start;
        selectedEnd = end;
        selectedCount = selectedCommitCount != null ? selectedCommitCount : selectedCount;
        currentTree = actualTree;
        currentCommit = actualLogRef;

        // Without a start, a log or a tree, the host and state sink are cleared and the log view
        // shows only the count.
        if (start == null || actualLogRef == null || actualTree == null) {
            pendingDetails = null;
            taskRunner.cancel();
            host.setCommits(actualLogRef, null, null, Collections.emptyList(), false, false);
            logView.setCount(selectedCount);
            stateSink.setCommits(null, null, null);
        } else {
            // The task computes a diff when the load is forced, or when the range is loaded
            // outside a merge view. createTreeTask passes loaded on as forceRefresh.
            final LogTreeLoadTask task = createTreeTask(start, end, actualLogRef, actualTree, force || (loaded && !host.isMergeView()));
            // details are only loaded for a single selected commit
            if (end == null && task.startFile != null) {
                detailsTask = new LogDetailsLoadTask(this, task, task.startFile);
            }
            startTreeLoad(task);
        }
    }

    /**
     * Forces a diff for the stored range and marks it loaded.
     */
    private void reloadCurrent() {
        final CommitIdRef start = selectedStart;
        final ConversationRef logRef = currentCommit;
        final CommitIndex tree = currentTree;
        if (start == null || logRef == null || tree == null) {
            return;
        }

        loaded = true;
        startTreeLoad(createTreeTask(start, selectedEnd, logRef, tree, true));
    }

    @NotNull
    private LogTreeLoadTask createTreeTask(
            @NotNull final CommitIdRef start, @Nullable final CommitIdRef end,
            @NotNull final ConversationRef logRef, @NotNull final CommitIndex tree, boolean force) {
        return new LogTreeLoadTask(this, start, end, logRef, findCommitFile(start, tree), findCommitFile(end, tree),
                                   tree, pendingDetails, force, loaded);
    }

    /**
     * The indicator is forced on only when the task both computes a diff and forces a refresh, as
     * after reloadCurrent, where both are true.
     */
    private void startTreeLoad(@NotNull final LogTreeLoadTask task) {
        treeTask = task;
        taskRunner.start(task);
        if (task.needsDiff && task.forceRefresh) {
            host.setLoading(true);
        }
    }

    private void cancelDetails() {
        Cleanup.assertEdt();

        detailsTask = null;
        detailsQueue.clear();
    }

    /**
     * Called from the tree task's EDT callback. The finished flag keeps a details task from being
     * queued more than once, and cancelDetails drops the task and clears the queue.
     */
    final void startDetails() {
        Cleanup.assertEdt();

        if (detailsTask != null && !detailsTask.finished) {
            detailsTask.finished = true;
            detailsQueue.submit(detailsTask);
        }
    }

    /**
     * If either control is disposed, every task callback returns without applying anything.
     */
    final boolean isDisposed() {
        return logView.getControl().isDisposed()
               || host.getControl().isDisposed();
    }

    /**
     * Only a CommitIdRef is looked up in the tree. Null or any other Commitish gives null, so the
     * tree task has no entry for that side.
     */
    @Nullable
    private static CommitEntry findCommitFile(@Nullable final Commitish commit, @NotNull final CommitIndex tree) {
        if (commit instanceof CommitIdRef selection) {
            return tree.findEntry(selection.getCommitId());
        }
        return null;
    }
}
