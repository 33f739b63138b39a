/*
 * Keeps the log view and its tree in step with the current selection, the conversation node from
 * the node cache and the chosen refs. setSelection compares the incoming state with the last
 * applied one and returns early when nothing changed. Otherwise it records the new state, bumps a
 * generation counter and either submits a LoadTask to the loader or publishes at once. Loaded
 * results come back through applyResult, and every publish path drops work whose generation is no
 * longer current, so only the newest request reaches the views. Entry points that change this
 * state assert the event dispatch thread.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SelectionUpdater {
    private final LogView view;
    @NotNull
    private final TreeView treeView;
    private final GraphSettings commitStore;
    @NotNull
    private final NodeCacheProvider nodeCacheSource;
    private final WorkspaceStore services;
    @NotNull
    private final LogOptions options;
    /**
     * Ref filter handed to each LoadTask and replaced by the one a loaded result reports; only
     * clear() resets it to null.
     */
    private @Nullable LogBranchState refFilter;
    /**
     * Layout captured when a load is scheduled; non-null means a load for the current selection is
     * outstanding, which also decides whether scheduleLoad passes the previous refs along.
     */
    private @Nullable GraphLayout2 pendingResult;
    /**
     * Incremented by every new request, by reset and by each reload, so results that carry an
     * older value are ignored.
     */
    private long generation;
    private boolean loading;
    /**
     * True when the last applied result came from a cached load; while it is false, reloadIfNeeded
     * may schedule a cached load.
     */
    private boolean fromCache;
    /**
     * This field and the ones below it up to lastRefs hold the values from the last applied
     * setSelection call and are compared against the next call to decide whether anything changed.
     */
    private @Nullable ConversationRef lastNode;
    private boolean lastLocal;
    private @Nullable SelectionState selection;
    private boolean showAll;
    private int count;
    private @Nullable Map lastMap;
    private List lastRefs = Collections.emptyList();
    private final SelectionLoader loader;
    static final Logger LOG = LoggerFactory.getLogger("log.files.updater");

    public SelectionUpdater(@NotNull LogView view,
                            @NotNull TreeView treeView,
                            @NotNull NodeCacheProvider nodeCacheSource,
                            @NotNull GraphSettings commitStore,
                            @NotNull WorkspaceStore services,
                            @NotNull LogOptions options,
                            @NotNull DisposableTarget target,
                            @NotNull Executor executor) {
        this.view = view;
        this.treeView = treeView;
        this.nodeCacheSource = nodeCacheSource;
        this.commitStore = commitStore;
        this.services = services;
        this.options = options;

        // The loader gets a supplier that reports true while the view is disposed or the tree view
        // is busy, and view.setLoading as its loading callback.
        loader = new SelectionLoader(
                () -> this.view.isDisposed() || this.treeView.isBusy(),
                this.view::setLoading,
                target,
                new ExecutorAdapter(executor));
    }

    @Nullable
    public SelectionState getSelection() {
        return selection;
    }

    /**
     * Every call either returns early or invalidates earlier work by bumping the generation. A
     * non-null expect recomputes the count and enables reuse of a mirrored selection; a null
     * expect keeps the previous count.
     */
    public void setSelection(@Nullable SelectionState newSelection, @Nullable Collection expect, @Nullable List newRefList, boolean newShowAll, boolean forced) {
        Cleanup.assertEdt();
        LogCache logres = nodeCacheSource.getNodeCache();
        LogContext descriptor = logres != null ? logres.getLog() : null;
        ConversationRef currentNode = descriptor != null ? descriptor.getLayout() : null;
        if (expect != null && newSelection != null) {
            if (selection != null && ConversationRefs.isSame(currentNode, lastNode) && Objects.equals(newSelection.getKind(), selection.getTarget()) && Objects.equals(newSelection.getTarget(), selection.getKind())) {
                // keep the current selection object when the new one mirrors it
                newSelection = selection;
            }
        }
        List newRefs = new ArrayList<>();
        // Without a node this is an empty map, so it still compares equal to an earlier empty map
        // in the change check below.
        Map<@NotNull RelativePath, RefNode> newMap = currentNode != null ? RefMaps.toMap(currentNode.getRefState().getRefs()) : new HashMap();
        SelectionKind newKind = newSelection != null ? newSelection.getKind() : null;
        // Counts only entries with a repo ref: an expect of three entries, one with a null repo
        // ref, gives 2. Every element must be a CommitEntry because of the cast.
        int newCount = expect != null ? (int)expect.stream().filter(c -> ((CommitEntry)c).getRepoRef() != null).count() : this.count;
        GraphLayout2 baseCommit = descriptor != null ? descriptor.getSelection() : null;
        if (descriptor != null) {
            boolean file = logres.getMode() == LogMode.FILE_HISTORY;
            // In file-history mode a single ref is replaced by the commit of the view's pending
            // entry, or by nothing when there is none; any other list is copied as given.
            if (newRefList != null) {
                if (newRefList.size() == 1 && file) {
                    LogEntry pending = view.findPending(false);
                    if (pending != null) {
                        newRefs.add(pending.getCommit());
                    }
                } else {
                    newRefs.addAll(newRefList);
                }
            }
            // Returns only when everything matches the last call: same node, same custom-root
            // flag, same selection, showAll, count, refs and ref map, not a forced request for the
            // DEFAULT kind, and either the selection has a target or the ref filter needs no
            // rebuild.
            if (ConversationRefs.isSame(currentNode, lastNode) && (baseCommit != null && baseCommit.hasCustomRoot()) == lastLocal && (newKind != SelectionKind.DEFAULT || !forced) && Objects.equals(newSelection, selection) && newShowAll == showAll && newCount == count && Objects.equals(newRefs, lastRefs) && Objects.equals(newMap, lastMap) && (newSelection != null && newSelection.getTarget() != null || baseCommit == null || currentNode == null || !LogBranchState.isRebuildNeeded(baseCommit.getPathFactory(), currentNode.getRefState(), refFilter))) {
                return;
            }
        }
        // A new node or selection makes the cached flag false, so reloadIfNeeded may later fetch a
        // cached result for it.
        if (!ConversationRefs.isSame(currentNode, lastNode) || !Objects.equals(newSelection, selection)) {
            fromCache = false;
        }
        lastNode = currentNode;
        lastLocal = baseCommit != null && baseCommit.hasCustomRoot();
        selection = newSelection;
        showAll = newShowAll;
        count = newCount;
        lastMap = newMap;
        lastRefs = newRefs;
        // Captured here so that every publish started by this call carries this request's
        // generation.
        long gen = ++generation;
        // Any running load is superseded by this request, so its flags are cleared before choosing
        // a path.
        loading = false;
        pendingResult = null;
        if (currentNode != null && newSelection != null) {
            SelectionTarget newId = newSelection.getTarget();
            // A non-default kind or an explicit target needs a background load; cached data is
            // requested only when LoadResult supports it and either the last result was cached or
            // the view is active.
            if (newKind != SelectionKind.DEFAULT || newId != null) {
                pendingResult = Check.notNull(baseCommit);
                scheduleLoad(currentNode, newSelection, LoadResult.isSupported() && (fromCache || view.isActive()), gen);
            } else {
                // Default kind without a target: any load is cancelled and the working-tree
                // commit's entries and ref map are published directly, or the node's own data when
                // there is no working-tree commit.
                BranchRef wt = commitStore.getWorkingTreeCommit();
                loader.cancel();
                if (wt != null) {
                    List allEntries = wt.getCommits();
                    Map map = wt.getRefMap();
                    publish(new PublishData(wt.isComplete(), allEntries, map, false), newKind, newId, newCount, false, null, false, null, null, null, gen);
                } else {
                    PublishData publishData = PublishData.forConversation(currentNode);
                    publish(publishData, null, null, newCount, false, null, false, null, null, null, gen);
                }
            }
        } else {
            // No node or no selection: the load is cancelled and node data (the node may be null)
            // is published with no kind, so publish only updates the tree count.
            loader.cancel();
            PublishData publishData = PublishData.forConversation(currentNode);
            publish(publishData, null, null, newCount, false, null, false, null, null, null, gen);
        }
    }

    /**
     * Schedules a cached load for the last node and selection when no load is running, the last
     * result was not cached, the selection needs a load, caching is supported and the view is
     * active. applyResult calls this after each applied result.
     */
    void reloadIfNeeded() {
        Cleanup.assertEdt();
        if (!loading && !fromCache && lastNode != null && selection != null && (selection.getKind() != SelectionKind.DEFAULT || selection.getTarget() != null) && LoadResult.isSupported() && view.isActive()) {
            scheduleLoad(lastNode, selection, true, ++generation);
        }
    }

    /**
     * Invalidates outstanding loads and drops the selection; lastNode and the other recorded
     * values stay, so the next setSelection still compares against them.
     */
    public void reset() {
        ++generation;
        selection = null;
        pendingResult = null;
        loading = false;
        loader.cancel();
    }

    /**
     * Replays the current selection, refs and showAll; the null expect keeps the count. Does
     * nothing while there is no node cache.
     */
    public void refresh(boolean newForced) {
        if (nodeCacheSource.getNodeCache() == null) {
            return;
        }
        setSelection(selection, null, lastRefs, showAll, newForced);
    }

    /**
     * Fields are cleared first so the change check in setSelection sees the empty state; the empty
     * expect makes the count 0, and with no selection publish clears the tree.
     */
    public void clear() {
        selection = null;
        showAll = false;
        lastMap = null;
        refFilter = null;
        setSelection(null, List.of(), List.of(), false, false);
    }

    private void scheduleLoad(@NotNull ConversationRef currentNode, @NotNull SelectionState newSelection, boolean cache, long gen) {
        loading = true;
        // Previous refs are passed only when a layout is pending; reloadIfNeeded runs after
        // applyResult has cleared it, so reloads get an empty list.
        List prev = pendingResult != null ? lastRefs : List.of();
        loader.submit(new LoadTask(newSelection.getKind(), newSelection.getTarget(), showAll, count, currentNode, services, options, prev, pendingResult, refFilter, cache, this, gen));
    }

    /**
     * Applies a finished load unless a newer request has replaced it. Without a layout in the task
     * the data goes straight to the view and the tree is left untouched. Afterwards loading is
     * cleared and reloadIfNeeded may chain a cached load.
     */
    private void applyResult(@NotNull LoadTask task, @NotNull LoadResult result, @Nullable LogEntry newSelectedEntry, @Nullable LogBranchState refFilter) {
        Cleanup.assertEdt();
        if (task.generation != generation) {
            return;
        }
        List newRefs = result.getRefs();
        PublishData publishData = new PublishData(task.showAll, newRefs, buildAncestorMap(newRefs, result.getReader()), task.fromCache);
        fromCache = task.fromCache;
        GraphLayout2 baseCommit = task.layout;
        if (baseCommit != null) {
            this.refFilter = refFilter;
            pendingResult = null;
            publish(
                    publishData,
                    task.kind,
                    task.target,
                    task.count,
                    result.isAsync(),
                    newSelectedEntry,
                    baseCommit.hasCustomRoot(),
                    findSelectedNode(task.kind, baseCommit),
                    findSelectedNode(task.target, baseCommit),
                    result.getCommit2(),
                    task.generation);
        } else {
            view.publish(publishData, task.kind, task.target, task.expanded, null);
        }
        if (task.generation == generation) {
            loading = false;
            reloadIfNeeded();
        }
    }

    /**
     * The tree update picks one of three paths: when both nodes were found, select moves from one
     * to the other; otherwise a known kind is selected with the ref filter; otherwise only the
     * count is set, clearing the tree at zero. The view receives this.showAll, not the value
     * inside data.
     */
    private void publish(@NotNull PublishData data, @Nullable SelectionKind newKind, @Nullable SelectionTarget newId, int count, boolean async, @Nullable LogEntry newSelectedEntry, boolean hasCustomRoot, @Nullable CommitEntry newSelectedNode, @Nullable CommitEntry lastSelectedNode, @Nullable Commit2 commit2, long gen) {
        if (gen != generation) {
            return;
        }
        if (lastSelectedNode != null && newSelectedNode != null) {
            treeView.select(newSelectedNode, lastSelectedNode, async, commit2);
        } else if (newKind != null) {
            treeView.select(newKind, newSelectedNode, refFilter, true, hasCustomRoot);
        } else {
            if (count == 0) {
                treeView.clear();
            }
            treeView.setCount(count);
        }
        if (gen == generation) {
            view.publish(data, newKind, newId, showAll, newSelectedEntry);
        }
    }

    private boolean finishLoad(long gen) {
        Cleanup.assertEdt();
        if (gen != generation) {
            return false;
        }
        loading = false;
        view.setLoading(false);
        return true;
    }

    /**
     * Resolves a node only when the kind is a SelectionTarget, looking up its id in the layout;
     * any other value, null included, gives null.
     */
    private static @Nullable CommitEntry findSelectedNode(@Nullable SelectionKind kind, @NotNull GraphLayout2 baseCommit) {
        if (kind instanceof SelectionTarget) {
            SelectionTarget target = (SelectionTarget)kind;
            var id = target.getId();
            return baseCommit.getNode(id);
        }
        return null;
    }

    /**
     * Maps the repo path of each ref, and every ancestor path, to a DefaultRefNode. All entries
     * must share one reader, checked with Check.isTrue. An empty list gives an empty map.
     */
    private static @NotNull Map<@NotNull RelativePath, @NotNull RefNode> buildAncestorMap(@NotNull List newRefs, @NotNull CommitId newRefId) {
        HashMap<@NotNull RelativePath, @NotNull RefNode> map = new HashMap<RelativePath, RefNode>();
        ObjectReader or = null;
        for (LogEntry entry : (List<LogEntry>) newRefs) {
            if (or == null) {
                or = entry.getReader();
            } else {
                Check.isTrue(Objects.equals(or, entry.getReader()));
            }
            addAncestors(entry.getCommit().getRepoRef(), map, or, newRefId);
        }
        return map;
    }

    /**
     * Recursion stops at the first path already in the map, because its ancestors were added with
     * it: after a/b has added itself and its parents, a/c adds itself and stops at the shared
     * parent.
     */
    private static void addAncestors(@NotNull RelativePath repoRef, @NotNull Map<@NotNull RelativePath, @NotNull RefNode> map, @NotNull ObjectReader reader, @NotNull CommitId newRefId) {
        RefNode node = map.get(repoRef);
        if (node != null) {
            return;
        }
        map.put(repoRef, new DefaultRefNode(reader, repoRef, newRefId));
        RelativePath p = repoRef.getParent();
        if (p != null) {
            addAncestors(p, map, reader, newRefId);
        }
    }
}
