/*
 * Connects a commit-graph view to a shared log cache: it starts background log tasks, installs the
 * resulting graphs on the UI thread and moves the selection to requested commits or refs.
 * Refreshes come from preference events, filter changes, tree-state reloads, scrolling near the
 * bottom and explicit calls. All of them end in runTaskAsync, whose tasks feed back into
 * installGraph or updateWithRequest. updateWithRequest runs applyGraph, which lays out and
 * installs the selected graph and then applies any reveal through applyRevelation. The volatile
 * GraphState is read from worker threads, and several boolean flags guard against re-entry.
 * attachTo must run before setMode, reloadGraph or the scroll-driven extension, and setLoadState
 * must run before createRevealTask.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitGraphController implements EdtExecutor, RevealProvider
{
  static final Logger log = LoggerFactory.getLogger("norterex.log.graph.content");
  /**
   * When enabled, the status title shows the number of visible items whenever there is no loading
   * text.
   */
  private static final com.miratra.q.core.prop.BooleanProp graphProp = new CommitCountTabTitleProp();
  private final LogTaskRunner __taskRunner;
  final CommitPanel __view;
  @Nullable
  final WorkflowManager highlighter;
  private final SettingsListener __preferencesListener;
  private final NoteStore __refCache;
  @NotNull
  private final Function __stateMapper;
  private final Preferences __preferences;
  @NotNull
  private final NodeCounter __nodeCounter;
  /**
   * Holds CommitNode entries for loads still in progress, sorted by descending index. It is
   * changed only inside Cleanup.call blocks bound to the view, and getStatusText reads it to
   * choose the loading label.
   */
  private final List __pendingTasks;
  private final NodeCacheHolder __nodeCacheHolder;
  @Nullable
  private final WorkingTreeModeConfig __wtModeConfig;
  private final GraphLogFilter __graphLogFilter;
  private final boolean __modesEnabled;
  private final NodeFilter __filter;
  @NotNull
  private final LayoutFilter __refreshHandler;
  @NotNull
  private final StatLogger __taskScheduler;
  final ClientEnvironmentFactory environmentFactory;
  private final CommitViewSettings __settingsStore;
  /**
   * Stays null until attachTo creates it, so setMode, reloadGraph and updateState must not run
   * before that.
   */
  private TreeExpansionModel __treeState;
  @Nullable
  private ObjectReader lastRef;
  /**
   * Set only by bindStatusText; until then resetRefreshTimer does nothing.
   */
  private BackgroundJob __refreshTimer;
  /**
   * True while createRevealTask resets the load state, so the filter listener ignores the change
   * events that reset produces.
   */
  private boolean __revealing;
  /**
   * While true, the scroll listener starts no extend task; applyGraph sets it during an install
   * and leaves it at its suppressExtend argument afterwards.
   */
  private boolean __updatingGraph;
  /**
   * Stops applyGraph from re-entering while switchGraph, setGraph or buildState is still running.
   */
  private boolean __installing;
  private FilterPanel __loadState;
  /**
   * Replaced as a whole rather than mutated, so a reader that copies it once gets a matching mode,
   * factory and head set even from a worker thread.
   */
  @NotNull
  private volatile GraphState __state;
  @NotNull
  private SubtreeMode __displayMode;
  @NotNull
  private SortMode __sortMode = SortMode.NATURAL;
  /**
   * Head commit recorded when the working tree is shown temporarily; switchGraph compares the new
   * head with it to decide whether to end the temporary mode.
   */
  @Nullable
  private CommitId __lastCommit;

  public CommitGraphController(boolean restoreDisplayMode, @NotNull NodeCacheHolder nodeCacheHolder, @Nullable WorkingTreeModeConfig wtModeConfig, @NotNull GraphLogFilter graphLogFilter, @NotNull CommitPanel view, @Nullable WorkflowManager highlighter, @NotNull NoteStore refCache, @NotNull CommitViewSettings settingsStore, boolean modesEnabled, @NotNull Function stateMapper, @Nullable NodeFilter filter, @NotNull LayoutFilter refreshHandler, @NotNull Preferences preferences, @NotNull StatLogger taskScheduler, @NotNull NodeCounter nodeCounter, @NotNull ClientEnvironmentFactory environmentFactory, @NotNull Executor executor, @NotNull DisposableTarget disposableTarget)
  {
    if (nodeCacheHolder == null)
      reportNull(0);
    if (graphLogFilter == null)
      reportNull(1);
    if (view == null)
      reportNull(2);
    if (refCache == null)
      reportNull(3);
    if (settingsStore == null)
      reportNull(4);
    if (stateMapper == null)
      reportNull(5);
    if (refreshHandler == null)
      reportNull(6);
    if (preferences == null)
      reportNull(7);
    if (taskScheduler == null)
      reportNull(8);
    if (nodeCounter == null)
      reportNull(9);
    if (environmentFactory == null)
      reportNull(10);
    if (executor == null)
      reportNull(11);
    if (disposableTarget == null)
      reportNull(12);
    __pendingTasks = new ArrayList();
    this.__view = view;
    this.highlighter = highlighter;
    this.__refCache = refCache;
    this.__stateMapper = stateMapper;
    this.__preferences = preferences;
    this.__nodeCounter = nodeCounter;
    this.__taskRunner = new LogTaskRunner(executor, disposableTarget);
    // Any preference change forces a full reset refresh that keeps no commits and reveals nothing.
    __preferencesListener = set -> {
      refreshAsync(UpdateMode.RESET, true, null, Collections.emptySet());
    };
    preferences.listen("settings.preferences", __preferencesListener);
    // Turns filter changes into a reset refresh, choosing which commits to keep and whether to
    // reveal one.
    graphLogFilter.addListener(hasSelection -> {
      Cleanup.assertEdt();
      // This event comes from a reveal's own load-state reset, so refreshing here would undo the
      // reveal.
      if (__revealing)
        return;
      Set set;
      RevealRefTarget revealRefTarget;
      // With an active filter, the listed commits are kept and nothing is revealed.
      if (!graphLogFilter.isFilterEmpty()) {
        set = Keyed.collectKeys(view.getItemList());
        revealRefTarget = null;
      }
      else if (hasSelection) {
        Set keys = Keyed.collectKeys(view.getItemList());
        set = keys;
        // A reveal target is built only for exactly one listed commit; for example, two listed
        // commits keep both but reveal neither.
        revealRefTarget = keys.size() == 1 ? new RevealRefTarget((CommitId)keys.iterator().next(), view.getViewModel()) : null;
      }
      else {
        set = Collections.emptySet();
        revealRefTarget = null;
      }
      refreshAsync(UpdateMode.RESET, false, revealRefTarget, set);
    });
    this.__nodeCacheHolder = nodeCacheHolder;
    this.__wtModeConfig = wtModeConfig;
    this.__graphLogFilter = graphLogFilter;
    this.__settingsStore = settingsStore;
    this.__modesEnabled = modesEnabled;
    this.__filter = filter;
    this.__refreshHandler = refreshHandler;
    this.__taskScheduler = taskScheduler;
    this.environmentFactory = environmentFactory;
    // When modes are disabled the stored compaction setting is ignored and the full graph is
    // always used.
    CompactionMode compactionMode = this.__modesEnabled ? settingsStore.getCompactionMode() : CompactionMode.FULL_GRAPH;
    // No tree state exists yet, so first-parent-only mode starts with an empty expanded set;
    // updateState later fills it from the tree state.
    CommitSetFactory commitSetFactory = compactionMode == CompactionMode.FIRST_PARENT_ONLY ? CommitSetFactory.of(Set.of()) : CommitSetFactory.DEFAULT;
    this.__state = new GraphState(compactionMode, commitSetFactory, Set.of());
    this.__displayMode = restoreDisplayMode ? settingsStore.getSubtreeFollowMode() : GraphConfig.defaultLayout;
  }

  @NotNull
  public static WorkingTreeFlags createGraphState(WorkingTreeCommit branchRef)
  {
    // The first flag is true for any modified or staged file or an ongoing merge; for example, 0
    // modified and 2 staged gives true. The second flag reflects untracked files only.
    return new WorkingTreeFlags(branchRef.getModifiedCount() > 0 || branchRef.getStagedCount() > 0 || branchRef.getMergeState() != null, branchRef.getUntrackedCount() > 0, branchRef);
  }

  @Override
  @NotNull
  public RevealContext getMonitor()
  {
    RevealContext context = this.__view;
    if (context == null)
      reportNull(13);
    return context;
  }

  @Override
  public boolean isRevealed(@NotNull RevealRequest revealRequest)
  {
    if (revealRequest == null)
      reportNull(14);
    // Must run on the UI thread because it installs the graph synchronously through
    // updateWithRequest.
    Cleanup.assertEdt();
    Check.check(revealRequest.hasTarget());
    LogRoots logRoots = this.__nodeCacheHolder.getLogRoots();
    if (logRoots == null)
      return false;
    // A strict request fails at once if any of its refs is not among the current log roots; a
    // non-strict one goes on to resolution.
    if (!logRoots.getRoots().getAll().containsAll(revealRequest.getRefs()) && revealRequest.isStrict())
      return false;
    RevealRequest resolved = RevealRequest.resolve(revealRequest, this.__view);
    if (resolved == null)
      return false;
    // Installs the current selection and applies the request. The result is true when the request
    // is marked done or when no graph is selected.
    GraphLayout2 logGraph = (GraphLayout2)updateWithRequest(resolved, false, false).second;
    return resolved.isDone() || logGraph == null;
  }

  @Override
  @Nullable
  public Runnable createRevealTask(@NotNull RevealRequest revealRequest, @NotNull Action3 action3, @NotNull CancelToken cancelToken) throws RepositoryException
  {
    if (revealRequest == null)
      reportNull(15);
    if (action3 == null)
      reportNull(16);
    if (cancelToken == null)
      reportNull(17);
    // Runs on a worker thread, because it may touch the repository and then blocks in await until
    // the log task ends.
    Cleanup.assertNotUiThread();
    Check.check(revealRequest.hasTarget());
    log.debug("Reveal " + revealRequest);
    Set hashSet = new HashSet();
    Set set = new HashSet();
    // Splits the targets: hashSet receives refs that become extra log roots, and set receives
    // commit ids that are added as additional roots.
    revealRequest.collectTargets(hashSet, set);
    // Each requested commit must exist in the repository before the log is widened; a missing one
    // aborts the reveal with a RepositoryException. The check is skipped when no cache is loaded.
    if (set.size() > 0) {
      LogCache logCache = this.__nodeCacheHolder.getNodeCache();
      if (logCache != null)
        try (Repository7 environment = this.environmentFactory.createClientEnvironment(logCache.getReader())) {
          Config2 config = environment.getConfig();
          for (CommitId commitId : (Set<CommitId>)set) {
            if (!config.hasObject(commitId))
              throw new RepositoryException("Commit not found.", "Commit '" + commitId + "' does not exist in the repository and thus can't be displayed.");
          }
        }
    }
    ChangeBatch changeBatch = Cleanup.call(() -> {
      LogCache nodeCache;
      LogRoots logRoots;
      // Reads the cache and the roots under the holder's lock so that both come from the same
      // moment.
      synchronized(this.__nodeCacheHolder) {
        nodeCache = this.__nodeCacheHolder.getNodeCache();
        logRoots = this.__nodeCacheHolder.getLogRoots();
      }
      if (nodeCache != null && logRoots != null) {
        Iterator it = set.iterator();
        while (it.hasNext()) {
          logRoots.addAdditionalRoot((CommitId)it.next());
        }
        // Resolves again after adding roots. A null result means the request no longer applies, so
        // the view is only reloaded.
        if (RevealRequest.resolve(revealRequest, this.__view) == null) {
          log.debug("  ... obsolete");
          this.__view.reload();
          return null;
        }
        RootSet roots = logRoots.getRoots();
        LogContext logContext = nodeCache.getLog();
        RootSet rootSetOf = RootSet.of(Joiner.concat(new Collection[]{ roots.getAll(), hashSet }));
        logRoots.setRoots(rootSetOf, logContext, hashSet);
        // If the requested refs added no new roots and the commits are already visible, the reveal
        // is done without running a log. Because of the && order, applyRevelation is tried only
        // when the roots did not change.
        if (rootSetOf.equals(roots) && applyRevelation(revealRequest)) {
          log.debug("  ... revealed existing");
          return null;
        }
        // setRevealing asserts a real toggle, so the try/finally must always restore false or the
        // next reveal would fail its check.
        setRevealing(true);
        try {
          this.__loadState.reset(false);
        }
        finally {
          setRevealing(false);
        }
        log.debug("  ... starting log");
        ShownRefs rootRefs = withExtraHeads(logRoots.buildRootSnapshot(nodeCache.getLog()));
        RenameTracking renameTracking = (RenameTracking)this.__stateMapper.apply(logContext);
        // The log is prepared with the requested commit ids and the current display mode. The
        // value 1000 is the same one showCommits passes.
        GraphSettings2 logParams = nodeCache.prepareLog(rootRefs, revealRequest.getCommitIds(), logRoots.getAdditionalRoots(), createRenderParams(this.__displayMode, renameTracking, logRoots.containsHeadRoot(), FlatLogFilter.of(this.__graphLogFilter)), 1000);
        if (logParams == null) {
          log.warn("Log params didn't change -- is an identical reveal already in progress?");
          return null;
        }
        return new ChangeBatch(nodeCache, logParams);
      }
      log.debug("  ... nodeCache == null");
      return null;
    }, this.__view);
    if (changeBatch == null)
      return null;
    // Does not cancel running tasks, and waits for the log task to finish so the caller sees the
    // reveal complete.
    runTask(createLogRootsTask((GraphSettings2) changeBatch.second, revealRequest, (LogCache) changeBatch.first), false, action3, cancelToken).await();
    return null;
  }

  @Override
  public final boolean isDisposed()
  {
    return this.__view.isDisposed();
  }

  @Nullable
  public LogCache getNodeCache()
  {
    return this.__nodeCacheHolder.getNodeCache();
  }

  /**
   * Returns the same object when nothing is added. Example: selected refs {A,B}, branches {A}, no
   * tags gives a copy whose tags are {B}.
   */
  public ShownRefs withExtraHeads(ShownRefs rootRefs)
  {
    Set extra = new HashSet(this.__view.getSelectedRef().getCommits());
    extra.removeAll(rootRefs.getBranches());
    extra.removeAll(rootRefs.getTags());
    if (extra.isEmpty())
      return rootRefs;
    return new ShownRefs(rootRefs.getBranches(), new HashSet(Joiner.concat(new Collection[]{ rootRefs.getTags(), extra })), rootRefs.getRemotes());
  }

  public void refresh(@NotNull Set set, @NotNull UpdateMode updateMode, boolean useFilter, @Nullable RevisionRef revealTarget, @NotNull Action3 action3, @NotNull CancelToken cancelToken) throws RepositoryException
  {
    if (set == null)
      reportNull(18);
    if (updateMode == null)
      reportNull(19);
    if (action3 == null)
      reportNull(20);
    if (cancelToken == null)
      reportNull(21);
    // The controller's own change filter applies only when useFilter is true, and progress is
    // reported through the view's adapter.
    refreshWith(set, updateMode, revealTarget, useFilter ? this.__filter : null, new ProgressAdapter(this, action3), cancelToken);
  }

  /**
   * Ignores logState and request; it reports only whether the view install changed anything.
   */
  protected boolean installIfChanged(@Nullable GraphLayout2 graph, @Nullable LogContext logState, @Nullable RevealRequest request, @NotNull ColorScheme3 changeSet)
  {
    if (changeSet == null)
      reportNull(22);
    return installGraph(graph, changeSet, null) != InstallResult.unchanged;
  }

  public void setLoadState(@NotNull FilterPanel filterPanel)
  {
    if (filterPanel == null)
      reportNull(23);
    this.__loadState = filterPanel;
  }

  public void refreshWith(@NotNull Set set, @NotNull UpdateMode updateMode, @Nullable RevisionRef revealTarget, @Nullable NodeFilter changeFilter, @NotNull ClosableProgress closableProgress, @NotNull CancelToken cancelToken) throws RepositoryException
  {
    if (set == null)
      reportNull(24);
    if (updateMode == null)
      reportNull(25);
    if (closableProgress == null)
      reportNull(26);
    if (cancelToken == null)
      reportNull(27);
    // Commit targets are handled by createRevealTask, so this path accepts only ref and flag
    // targets.
    Check.check(!(revealTarget instanceof RevealCommitTarget));
    LogCache nodeCache;
    LogRoots logRoots;
    synchronized(this.__nodeCacheHolder) {
      nodeCache = this.__nodeCacheHolder.getNodeCache();
      logRoots = this.__nodeCacheHolder.getLogRoots();
    }
    if (nodeCache == null || logRoots == null)
      return;
    // After the git task runs, the graph is applied on the view together with the reveal request
    // derived from the target. Its status decides whether a recovery refresh follows.
    RevelationStatus revelationStatus = GraphRefresher.refresh(nodeCache, logRoots, set, this.__stateMapper, updateMode, changeFilter, this.environmentFactory, createListener(updateMode.isIntermediateUpdates()), FlatLogFilter.of(this.__graphLogFilter), (gitTask, action3, taskCancelToken) -> {
      gitTask.run(action3, taskCancelToken);
      RevealRequest revealRequest = toRevealRequest(revealTarget);
      return Cleanup.call(() -> {
        RevelationStatus status = (RevelationStatus)updateWithRequest(revealRequest, false, false).first;
        if (status == RevelationStatus.REVELATION_COMMIT_LIMIT_REACHED) {
          Check.check(revealTarget);
          return status;
        }
        // A failed reveal still reinstalls the graph without a request, so the refreshed content
        // is shown.
        if (status == RevelationStatus.REVELATION_FAILED) {
          Check.check(revealTarget);
          updateWithRequest(null, false, false);
        }
        return status;
      }, this.__view);
    }, this, closableProgress, cancelToken);
    // applyGraph reports this status when the log is already fully loaded but the target is still
    // unresolved. The graph is reset to an empty set without cancellation before the error is
    // thrown.
    if (revelationStatus == RevelationStatus.REVELATION_COMMIT_LIMIT_REACHED) {
      refreshWith(Set.of(), UpdateMode.RESET, null, changeFilter, closableProgress, CancelToken.NONE);
      throw new RepositoryException("Revealing the requested commit has failed.", "It is not possible to reveal the requested commit in the current graph, because the graph would grow too large.\n\nIf you really need to load a large number of old commits, you can adjust this limit in the Preferences, section Low-level Properties, using 'log.graph.refresh.commitLimit'.");
    }
  }

  @NotNull
  public GraphConfig createRenderParams(@NotNull SubtreeMode subtreeMode, @NotNull RenameTracking renameTracking, boolean showHidden, @Nullable TreeStateProvider renderContextSource)
  {
    if (subtreeMode == null)
      reportNull(28);
    if (renameTracking == null)
      reportNull(29);
    // Copies the volatile state once, so all three state values below come from the same
    // GraphState.
    GraphState graphState = this.__state;
    return new GraphConfig(subtreeMode, renameTracking, showHidden, renderContextSource, createContext(), graphState.getFactory(), graphState.getMode(), graphState.getHeads());
  }

  @Nullable
  public WorkflowManager getHighlighter()
  {
    return this.highlighter;
  }

  public CommitViewSettings getSettingsStore()
  {
    return this.__settingsStore;
  }

  public void showCommits(@NotNull ShownRefs roots, @NotNull Set set, boolean showHidden)
  {
    if (roots == null)
      reportNull(30);
    if (set == null)
      reportNull(31);
    Cleanup.assertEdt();
    // Syncs the view with the current selection before deciding whether new roots need a log run.
    updateGraph();
    LogCache nodeCache;
    LogRoots logRoots;
    synchronized(this.__nodeCacheHolder) {
      nodeCache = this.__nodeCacheHolder.getNodeCache();
      logRoots = this.__nodeCacheHolder.getLogRoots();
    }
    if (nodeCache == null || logRoots == null)
      return;
    LogContext logContext = nodeCache.getLog();
    // Changing the hidden-commit setting needs a full refresh rather than a prepared log on the
    // current settings.
    if (showHidden != logContext.getGraphSettings().isShowHidden()) {
      refreshAsync(UpdateMode.DEFAULT, false, null, set);
      return;
    }
    ShownRefs rootRefs = withExtraHeads(roots);
    RenameTracking renameTracking = (RenameTracking)this.__stateMapper.apply(logContext);
    GraphSettings2 logParams = nodeCache.prepareLog(rootRefs, set, logRoots.getAdditionalRoots(), createRenderParams(this.__displayMode, renameTracking, showHidden, FlatLogFilter.of(this.__graphLogFilter)), 1000);
    // A null result means the parameters did not change, so no task runs; otherwise earlier tasks
    // are cancelled.
    if (logParams != null)
      runTask(createLogRootsTask(logParams, null, nodeCache), true, Action3.NONE, CancelToken.NONE);
  }

  @Nullable
  public RevealRequest makeRevealRequest(@NotNull RevealMode revealMode, boolean workingTree)
  {
    if (revealMode == null)
      reportNull(32);
    LogCache nodeCache = getNodeCache();
    if (nodeCache == null)
      return null;
    CommitId headRef = nodeCache.getLog().getHeadRef();
    if (headRef == null)
      return null;
    Set items = Collections.singleton(new RefRevealItem(headRef, RefAddress.EMPTY, workingTree));
    // Reveals the head commit alone; the working-tree flag is carried on the item for
    // applyRevelation.
    return new RevealRequest(items, revealMode, true, true, false);
  }

  public final ClosableProgress refreshForRef(@NotNull ObjectReader objectReader, @NotNull Action3 action3)
  {
    if (objectReader == null)
      reportNull(33);
    if (action3 == null)
      reportNull(34);
    return startRefresh(1, null, objectReader, action3);
  }

  @NotNull
  public CompactionMode getMode()
  {
    CompactionMode mode = this.__state.getMode();
    if (mode == null)
      reportNull(35);
    return mode;
  }

  public void setMode(@NotNull CompactionMode compactionMode)
  {
    if (compactionMode == null)
      reportNull(36);
    Cleanup.assertEdt();
    // Only legal when modes were enabled at construction. Setting the same mode does nothing, and
    // otherwise the tree state is reset before the new state is built and stored.
    Check.check(this.__modesEnabled);
    if (compactionMode == getMode())
      return;
    this.__treeState.reset();
    updateState(compactionMode);
    this.__settingsStore.setCompactionMode(compactionMode);
  }

  @NotNull
  public SubtreeMode getDisplayMode()
  {
    SubtreeMode subtreeMode = this.__displayMode;
    if (subtreeMode == null)
      reportNull(37);
    return subtreeMode;
  }

  public void setDisplayMode(@NotNull SubtreeMode subtreeMode)
  {
    if (subtreeMode == null)
      reportNull(38);
    if (subtreeMode == this.__displayMode)
      return;
    this.__displayMode = subtreeMode;
    // The new mode is stored and used by the next createRenderParams call; no refresh is started
    // here.
    this.__settingsStore.setSubtreeFollowMode(subtreeMode);
  }

  /** The commit order of the log (the log view's Sort items). */
  @NotNull
  public SortMode getSortMode()
  {
    return this.__sortMode;
  }

  /** Keeps the commit order and loads the graph again in it. */
  public void setSortMode(@NotNull SortMode sortMode)
  {
    Cleanup.assertEdt();
    if (sortMode == this.__sortMode)
      return;
    this.__sortMode = sortMode;
    LogCache nodeCache = getNodeCache();
    if (nodeCache != null)
      nodeCache.setSortOrder(new GraphSortOrder(sortMode, null));
    refreshAsync(UpdateMode.RESET, true, null, Collections.emptySet());
  }

  public void reloadGraph()
  {
    Cleanup.assertEdt();
    // Resets the tree state, then rebuilds the GraphState for the current mode.
    this.__treeState.reset();
    updateState(getMode());
  }

  public GraphLogFilter getGraphSource()
  {
    return this.__graphLogFilter;
  }

  public TextSetter createStatusUpdater(TextHolder textHolder)
  {
    // Drops text from any log cache other than the current one; when no cache is loaded, every
    // text passes.
    return (logCache, statusText) -> {
      LogCache nodeCache = getNodeCache();
      if (nodeCache != null && logCache != nodeCache)
        return;
      textHolder.setText(statusText);
    };
  }

  public void dispose()
  {
    // Cancels tasks and installs an empty state before the preference listener is removed.
    clearGraph();
    this.__preferences.unlisten(this.__preferencesListener);
    this.__view.refresh();
  }

  public CommitPanel getView()
  {
    return this.__view;
  }

  public final void clearGraph()
  {
    this.__taskRunner.cancel();
    this.__view.setGraph(null);
    // Installing a null graph skips the obsolete check, stores the current note under lastRef and
    // sets lastRef to null.
    installIfChanged(null, null, null, this.__view.buildState((GraphLayout2)null));
  }

  public final void updateGraph()
  {
    updateWithRequest(null, false, false);
  }

  /** Shows an intermediate graph of a running log, which extends nothing until the log's own update (NodeProcessorImpl). */
  final void updateIntermediateGraph()
  {
    updateWithRequest(null, false, true);
  }

  public final void forceRefresh()
  {
    // Forces re-layout and reinstall even when the selection is unchanged and already laid out.
    updateWithRequest(null, true, false);
  }

  public final void redrawView()
  {
    this.__view.flush();
  }

  public final void attachTo(Composite composite)
  {
    this.__view.attach(composite);
    this.__view.initHandle();
    // The reload callback rebuilds the GraphState and starts a refresh without intermediate
    // updates.
    this.__treeState = this.__view.createTreeState(() -> {
      refreshAfterReload();
    });
    CallbackHolder callback = this.__view.getCallback();
    // Acts only while the view reports loading and no install is underway, and extends the log
    // when the top row nears the end.
    callback.addRefListener((source, topRow) -> {
      if (this.__updatingGraph || !this.__view.isLoading())
        return;
      LogCache nodeCache = getNodeCache();
      if (nodeCache == null)
        return;
      ProgressTask extendTask = createExtendTask(nodeCache, callback, topRow);
      if (extendTask == null)
        return;
      runTaskAsync(extendTask, true, Action3.NONE, CancelToken.NONE);
    });
  }

  public final void bindStatusText(CommitPanel commitPanel, StatusSink statusSink)
  {
    // Builds "title (status)" or, with no status and the count property on, "title (visible
    // count)"; it does nothing once the panel is disposed.
    Runnable runnable = () -> {
      if (commitPanel.isDisposed())
        return;
      String statusText = getStatusText();
      StringBuilder sb = new StringBuilder();
      sb.append(LogStrings.title());
      if (statusText != null) {
        sb.append(" (");
        sb.append(statusText);
        sb.append(")");
      }
      else if (graphProp.isEnabled()) {
        sb.append(" (");
        sb.append(commitPanel.getVisibleItems().size());
        sb.append(")");
      }
      statusSink.setText(sb.toString());
    };
    commitPanel.addContentListener(() -> {
      runnable.run();
    });
    // Also runs the status updater through this timer, which resetRefreshTimer fires after pending
    // tasks change.
    this.__refreshTimer = new RunnableJob(this, 100, false, this, runnable);
  }

  public final ClosableProgress startRefresh(int priority, @Nullable String label, @NotNull ObjectReader objectReader, @NotNull Action3 action3)
  {
    if (objectReader == null)
      reportNull(39);
    if (action3 == null)
      reportNull(40);
    // Each load is tracked as a pending node, so the loading label and state show until it leaves
    // the list.
    CommitNode commitNode = new CommitNode(objectReader, priority);
    commitNode.label = label;
    addPendingTask(commitNode);
    return new NodeRefreshTask(this, commitNode, action3);
  }

  public final RefreshGate refreshAsync(UpdateMode updateMode, boolean force, @Nullable RevisionRef revealTarget, Set set)
  {
    LogCache nodeCache = getNodeCache();
    // With no cache loaded nothing runs, and a gate built with true is returned.
    if (nodeCache == null)
      return new RefreshGate(true);
    // Cancels earlier tasks; the given set names commits the refresh should keep.
    return runTaskAsync(new ScopedTask(this, nodeCache.getReader(), "Log-Graph-Refresh", set, updateMode, force, revealTarget), true, Action3.NONE, CancelToken.NONE);
  }

  @NotNull
  public final NodeProcessor createListener(boolean intermediateUpdates)
  {
    return new NodeProcessorImpl(this, intermediateUpdates);
  }

  public final void setRevealing(boolean revealing)
  {
    // Each call must flip the flag, so two calls with the same value fail the check.
    Check.check(revealing != this.__revealing);
    this.__revealing = revealing;
  }

  public int countMatches(GraphLayout2 graph)
  {
    // Runs on a worker thread; the row scan is delegated to the view via Cleanup.call.
    Cleanup.assertNotUiThread();
    Set set = Cleanup.call(() -> {
      Set hashSet = new HashSet();
      // The limit is the viewport rows plus 10, but it is decremented before the check. A 20-row
      // viewport gives a limit of 30 and scans 29 entries.
      int viewportRows = this.__view.getCallback().getViewportRows() + 10;
      for (CommitEntry commitEntry : graph.getInitialNodes()) {
        viewportRows--;
        if (viewportRows <= 0)
          break;
        CommandArgs author = commitEntry.getAuthor();
        if (author != null)
          hashSet.add(author);
        CommandArgs committer = commitEntry.getCommitter();
        if (committer != null)
          hashSet.add(committer);
      }
      return hashSet;
    }, this.__view);
    // A null result from Cleanup.call yields 0.
    if (set == null)
      return 0;
    return this.__nodeCounter.count(set, this.__view.getCallback().getBaseSettings().isOnlyIfChanged());
  }

  protected final InstallResult installGraph(@Nullable GraphLayout2 graph, @NotNull ColorScheme3 changeFilter, @Nullable ExpansionPolicy hint)
  {
    if (changeFilter == null)
      reportNull(41);
    log.debug(() -> {
      return "Install graph " + (graph != null ? graph.getRepository() + Diagnostics.describe(graph) : "<null>");
    });
    Cleanup.assertEdt();
    LogCache nodeCache = getNodeCache();
    // A graph that is no longer the cache's current selection is stale. In checking mode this
    // throws; otherwise it is skipped with unchanged.
    if (graph != null && (nodeCache == null || nodeCache.getLog().getSelection() != graph)) {
      if (Diagnostics.isChecking())
        throw new BootstrapException();
      log.warn("Skipping obsolete graph " + graph.getRepository() + Diagnostics.describe(graph) + " for " + String.valueOf(nodeCache != null ? (Object)nodeCache.getReader() : "<null>"));
      return InstallResult.unchanged;
    }
    ObjectReader repository = graph != null ? graph.getRepository() : null;
    NoteEntry note = null;
    boolean noSavedNote = false;
    // On a repository switch, the outgoing repository's note is saved and the incoming one's note
    // is taken and cleared, so it is used only once. noSavedNote is true only on a switch that
    // found no note.
    if (!Objects.equals(this.lastRef, repository)) {
      if (this.lastRef != null) {
        NoteEntry noteValue = this.__view.getCallback().getNoteValue();
        this.__refCache.setNote(this.lastRef, noteValue);
      }
      if (repository != null) {
        note = this.__refCache.getNote(repository);
        this.__refCache.setNote(repository, null);
      }
      noSavedNote = note == null;
    }
    InstallResult outcome = this.__view.install(graph, note, noSavedNote, this.__view.isOnlySelected(), changeFilter, hint);
    this.lastRef = repository;
    return outcome;
  }

  @Nullable
  public RevealRequest toRevealRequest(@Nullable RevisionRef revealTarget)
  {
    RevealRequest request;
    if (revealTarget == null)
      return null;
    LogCache nodeCache = getNodeCache();
    if (nodeCache == null)
      return null;
    if (revealTarget instanceof RevealCommitTarget) {
      RevealCommitTarget revealCommitTarget = (RevealCommitTarget)revealTarget;
      request = new RevealRequest(revealCommitTarget.getCommit(), RefAddress.of(revealCommitTarget.getRef()), RevealMode.SET, true, true);
    }
    else if (revealTarget instanceof RevealRefTarget) {
      RevealRefTarget revealRefTarget = (RevealRefTarget)revealTarget;
      request = new RevealRequest(revealRefTarget.getCommit(), (RefAddress)null, RevealMode.SET, true, true);
    }
    else if (revealTarget instanceof RevealFlagTarget) {
      RevealFlagTarget revealFlagTarget = (RevealFlagTarget)revealTarget;
      // A flag target reveals the head of the cache's graph; without a head id there is nothing to
      // reveal.
      CommitId commitId = nodeCache.getGraph().getRefSource().getHead();
      if (commitId == null)
        return null;
      request = new RevealRequest(Collections.singleton(new RefRevealItem(commitId, (RefAddress)null, revealFlagTarget.getFlag())), RevealMode.SET, true, false, false);
    }
    else {
      // Any other target type is rejected.
      throw new BootstrapException();
    }
    request.setSource(revealTarget.getSource());
    return request;
  }

  @Nullable
  private ProgressTask createExtendTask(@NotNull LogCache logCache, @NotNull CallbackHolder callbackHolder, int topRow)
  {
    if (logCache == null)
      reportNull(42);
    if (callbackHolder == null)
      reportNull(43);
    // Extends only near the end of the view and only for a limited graph without a custom root.
    // Example: a view height of 500 and a top row of 450 qualifies.
    if (topRow > callbackHolder.getViewHeight() - 100 && !logCache.getGraph().isKeepAll() && !logCache.getGraph().hasCustomRoot()) {
      LogContext log = logCache.getLog();
      GraphSettings2 graphSettings = log.getGraphSettings();
      int limit = log.getSelection().getLimit();
      // Stops growing once the limit reaches the performance property. Otherwise the limit rises
      // by 1000, for example from 2000 to 3000.
      if (limit >= LogGraphBuilder.performanceLimitProp.getValue())
        return null;
      return createLogRootsTask(GraphSettings2.withPriority(graphSettings, limit + 1000), null, logCache);
    }
    return null;
  }

  private boolean applyRevelation(@NotNull RevealRequest revealRequest)
  {
    if (revealRequest == null)
      reportNull(44);
    // Maps each requested commit to its item. At most one ref item may appear, and any other item
    // type is rejected.
    boolean replace = revealRequest.isReplace();
    HashMap map = new HashMap();
    RefRevealItem refRevealItem = null;
    for (RevealItem revealItem : revealRequest.getItems()) {
      if (revealItem instanceof CommitRevealItem) {
        for (CommitId commitId : ((CommitRevealItem)revealItem).getCommits()) {
          map.put(commitId, revealItem);
        }
      }
      else {
        if (!(revealItem instanceof RefRevealItem))
          throw new BootstrapException();
        Check.check(refRevealItem == null);
        refRevealItem = (RefRevealItem)revealItem;
      }
    }
    // The ref branch below uses wtModeConfig, so a ref item requires it to be present.
    if (refRevealItem != null)
      Check.check(this.__wtModeConfig, "wtModeConfig");
    Set targetIds = map.keySet();
    List matches = new ArrayList();
    CommitEntry refEntry = null;
    CommitEntry finalEntry = null;
    boolean hasFinal = false;
    // Collects visible entries that match requested commits and remembers the last unmatched entry
    // with metadata as the ref entry. It also remembers the last final entry.
    for (CommitEntry entry : (List<CommitEntry>)this.__view.getVisibleItems()) {
      if (entry.isFinal()) {
        finalEntry = entry;
        hasFinal = true;
      }
      CommitId entryId = entry.getCommitId();
      if (entryId != null && targetIds.contains(entryId)) {
        matches.add(entry);
        revealRequest.addItem((RevealItem)map.get(entryId));
      }
      else {
        CommitMetadata metadata = entry.getMetadata();
        if (refRevealItem != null && metadata != null) {
          refEntry = entry;
        }
      }
    }
    // Runs only when a ref is requested, a final entry exists and no ref entry was found. An
    // ondemand working tree may first be shown temporarily; otherwise the final entry is used.
    if (hasFinal && refRevealItem != null && refEntry == null) {
      // Temporarily show the working tree so that it can be revealed.
      if (refRevealItem.isWorkingTree() && this.__wtModeConfig.getMode() == WorkingTreeMode.ondemand && !replace) {
        LogCache nodeCache = getNodeCache();
        // Records the head so switchGraph can leave temporary mode once the head moves.
        this.__lastCommit = nodeCache != null ? nodeCache.getLog().getSelection().getRefSource().getHead() : null;
        this.__wtModeConfig.setMode(WorkingTreeMode.temporary);
        for (CommitEntry candidate : (List<CommitEntry>)this.__view.getVisibleItems()) {
          if (candidate.getMetadata() != null) {
            refEntry = candidate;
          }
        }
      }
      if (refEntry == null) {
        refEntry = finalEntry;
      }
    }
    if (refEntry != null) {
      matches.add(refEntry);
      revealRequest.addItem((RevealItem)Check.check(refRevealItem));
    }
    List items = this.__view.getSelectedItems();
    // A focus-only request for the single final entry while the head alone is selected reloads the
    // view instead of moving the selection.
    if (revealRequest.isFocusOnly() && matches.size() == 1 && ((CommitEntry)matches.getFirst()).isFinal() && items.size() == 1 && ((CommitEntry)items.getFirst()).isFixed()) {
      this.__view.reload();
      return true;
    }
    if (matches.isEmpty()) {
      return false;
    }
    // EXTEND keeps the current selection in addition to the matches.
    if (revealRequest.getMode() == RevealMode.EXTEND) {
      matches.addAll(items);
    }
    // Moving from the selected head to a final entry applies the working-tree config before the
    // selection is replaced; in every other replace case it is applied afterwards.
    boolean headToFinal = items.size() == 1 && ((CommitEntry)items.getFirst()).isFixed() && matches.size() == 1 && ((CommitEntry)matches.getFirst()).isFinal();
    if (this.__wtModeConfig != null && replace && headToFinal) {
      this.__wtModeConfig.apply();
    }
    this.__view.replaceItems(matches, true);
    if (revealRequest.isSelectAfter()) {
      this.__view.refreshSelection();
    }
    if (this.__wtModeConfig != null && replace && !headToFinal) {
      this.__wtModeConfig.apply();
    }
    return true;
  }

  private void switchGraph(@NotNull GraphLayout2 graph)
  {
    if (graph == null)
      reportNull(45);
    // Ends temporary working-tree mode when the working tree has changes or untracked files, or
    // when the head differs from the recorded commit.
    if (this.__wtModeConfig != null && this.__wtModeConfig.getMode() == WorkingTreeMode.temporary) {
      WorkingTreeCommit branchRef = graph.getWorkingTreeNode();
      WorkingTreeFlags workingTreeState = branchRef != null ? createGraphState(branchRef) : null;
      boolean hasChanges = workingTreeState != null && (workingTreeState.hasChanges() || workingTreeState.hasUntracked());
      CommitId commitId = graph.getRefSource().getHead();
      if (hasChanges || !Objects.equals(commitId, this.__lastCommit)) {
        this.__wtModeConfig.setMode(WorkingTreeMode.ondemand);
      }
    }
    // The graph is registered with the layout filter before being laid out with the task
    // scheduler.
    this.__refreshHandler.includeLayout(graph, true);
    graph.layout(LayoutSpec.defaults(), true, this.__taskScheduler);
  }

  @NotNull
  private SortedTreeStyle createContext()
  {
    return new SortedTreeStyle(this.__settingsStore.getCommitSortOrder(), SortedTreeStyle.defaults(), null);
  }

  private boolean needsRefresh(@NotNull LogContext logContext)
  {
    if (logContext == null)
      reportNull(46);
    GraphSettings2 graphSettings = logContext.getGraphSettings();
    return logContext.hasFilter() || (graphSettings.getRefFilter() != CommitSetFactory.DEFAULT && graphSettings.getHiddenRefs().isEmpty());
  }

  @NotNull
  private ChangeBatch updateWithRequest(@Nullable RevealRequest revealRequest, boolean force, boolean suppressExtend)
  {
    Cleanup.assertEdt();
    LogCache nodeCache = getNodeCache();
    // With no cache or a disposed view, it reports UPDATED with no graph.
    if (nodeCache == null || this.__view.isDisposed())
      return new ChangeBatch(RevelationStatus.UPDATED, null);
    LogContext log = nodeCache.getLog();
    RevelationStatus status = applyGraph(log, revealRequest, force, suppressExtend);
    GraphLayout2 selection = log.getSelection();
    // After a plain successful update, the log may be extended based on the current viewport top.
    if (status == RevelationStatus.UPDATED && !suppressExtend && !selection.hasCustomRoot()) {
      CallbackHolder callback = this.__view.getCallback();
      ProgressTask extendTask = createExtendTask(nodeCache, callback, callback.getViewportTop());
      if (extendTask != null) {
        runTaskAsync(extendTask, true, Action3.NONE, CancelToken.NONE);
      }
    }
    return new ChangeBatch(status, selection);
  }

  private RefreshGate runTask(@NotNull ProgressTask logTask, boolean cancelPrevious, @NotNull Action3 action3, @NotNull CancelToken cancelToken)
  {
    if (logTask == null)
      reportNull(47);
    if (action3 == null)
      reportNull(48);
    if (cancelToken == null)
      reportNull(49);
    return runTaskAsync(logTask, cancelPrevious, action3, cancelToken);
  }

  /**
   * Rebuilds the GraphState from the tree state, then refreshes without intermediate updates.
   */
  private void refreshAfterReload()
  {
    updateState(getMode());
    refreshAsync(UpdateMode.NO_INTERMEDIATE_UPDATES, false, null, Collections.emptySet());
  }

  private void updateState(@NotNull CompactionMode compactionMode)
  {
    if (compactionMode == null)
      reportNull(50);
    Cleanup.assertEdt();
    // Only first-parent-only mode uses the expanded nodes, only first-parent compaction uses the
    // state nodes, and the full graph uses neither.
    CommitSetFactory commitSetFactory = compactionMode == CompactionMode.FIRST_PARENT_ONLY ? CommitSetFactory.of(this.__treeState.getExpandedNodes()) : CommitSetFactory.DEFAULT;
    Set stateNodes = compactionMode == CompactionMode.FIRST_PARENT_COMPACTION ? this.__treeState.getStateNodes() : Set.of();
    this.__state = new GraphState(compactionMode, commitSetFactory, stateNodes);
  }

  @NotNull
  private ProgressTask createLogRootsTask(@NotNull GraphSettings2 changeFilter, @Nullable RevealRequest revealRequest, @NotNull LogCache logCache)
  {
    if (changeFilter == null)
      reportNull(51);
    if (logCache == null)
      reportNull(52);
    LogCache.logTrace("createLogLogRootsTask");
    // The reveal request rides with the task, so it can be applied once the log finishes.
    return new LogRootsTask(this, logCache.getReader(), "refresh", changeFilter, revealRequest);
  }

  private RevelationStatus applyGraph(@NotNull LogContext logContext, @Nullable RevealRequest revealRequest, boolean force, boolean suppressExtend)
  {
    if (logContext == null)
      reportNull(53);
    Cleanup.assertEdt();
    // A nested call during an install reports UPDATED and changes nothing.
    if (this.__installing)
      return RevelationStatus.UPDATED;
    GraphLayout2 currentState = this.__view.getCurrentState();
    GraphLayout2 selection = logContext.getSelection();
    boolean changed = selection != currentState;
    // The graph is rebuilt when forced, not yet laid out or different from what the view shows;
    // otherwise the view's pending query is reused.
    boolean upToDate = !force && selection.hasLayout() && !changed;
    ColorScheme3 pendingQuery;
    if (!upToDate) {
      this.__installing = true;
      try {
        switchGraph(selection);
        this.__view.setGraph(selection);
        pendingQuery = this.__view.buildState(selection);
      }
      finally {
        this.__installing = false;
      }
    }
    else {
      pendingQuery = this.__view.getPendingQuery();
    }
    RevealRequest resolved = RevealRequest.resolve(revealRequest, this.__view);
    // Resolved reveals fail fast: a commit missing from the selection means the limit was reached
    // when the log is fully loaded, and otherwise that the reveal failed.
    if (resolved != null) {
      Iterator it = resolved.getCommitIds().iterator();
      while (it.hasNext()) {
        if (selection.getNode((CommitId)it.next()) == null) {
          return logContext.isLoaded() ? RevelationStatus.REVELATION_COMMIT_LIMIT_REACHED : RevelationStatus.REVELATION_FAILED;
        }
      }
    }
    this.__updatingGraph = true;
    try {
      installIfChanged(selection, logContext, resolved, pendingQuery);
    }
    finally {
      // Leaves the flag at suppressExtend, so a suppressed update keeps the scroll listener from
      // extending until a later update clears it.
      this.__updatingGraph = suppressExtend;
    }
    return resolved == null ? RevelationStatus.UPDATED : applyRevelation(resolved) ? RevelationStatus.UPDATED : RevelationStatus.REVELATION_FAILED;
  }

  @Nullable
  private String getStatusText()
  {
    LogCache nodeCache = getNodeCache();
    // With no cache, the first labelled pending node wins, then the generic loading text if
    // anything is pending, else null.
    if (nodeCache == null) {
      for (CommitNode node : (List<CommitNode>)this.__pendingTasks) {
        String label;
        synchronized(node) {
          if (node.label == null) {
            continue;
          }
          label = node.label;
        }
        return label;
      }
      return this.__pendingTasks.size() > 0 ? LogCache.loadingText : null;
    }
    // With a cache, only a pending node for the cache's reader counts, giving its label or the
    // loading text.
    for (CommitNode node : (List<CommitNode>)this.__pendingTasks) {
      if (Objects.equals(node.commit, nodeCache.getReader())) {
        synchronized(node) {
          return node.label != null ? node.label : LogCache.loadingText;
        }
      }
    }
    return null;
  }

  private RefreshGate runTaskAsync(@NotNull ProgressTask logTask, boolean cancelPrevious, @NotNull Action3 action3, @NotNull CancelToken cancelToken)
  {
    if (logTask == null)
      reportNull(54);
    if (action3 == null)
      reportNull(55);
    if (cancelToken == null)
      reportNull(56);
    // Wraps the task with its reader and source before handing it to the runner.
    return this.__taskRunner.run(new WrappedTask(this, logTask.getReader(), logTask.getSource(), logTask), cancelPrevious, action3, cancelToken);
  }

  final void resetRefreshTimer()
  {
    if (this.__refreshTimer == null)
      return;
    this.__refreshTimer.fire();
  }

  private void addPendingTask(CommitNode commitNode)
  {
    Cleanup.call(() -> {
      // Kept ordered by descending index.
      Joiner.binarySearch(this.__pendingTasks, commitNode, (Comparator<CommitNode>)(first, second) -> {
        return -Integer.compare(first.index, second.index);
      }, false);
      this.__view.setLoadingState(getStatusText() != null);
      resetRefreshTimer();
    }, this.__view);
  }

  void removePendingTask(CommitNode commitNode)
  {
    Cleanup.call(() -> {
      // The node must be in the list; removing an unknown node fails the check.
      Check.check(this.__pendingTasks.remove(commitNode));
      this.__view.setLoadingState(getStatusText() != null);
      resetRefreshTimer();
    }, this.__view);
  }

  // Throws for a null @NotNull argument or return value; the index identifies the check.
  private static void reportNull(int i)
  {
    String message;
    switch (i) {
      case 13:
      case 35:
      case 37:
        message = "@NotNull method must not return null";
        break;
      default:
        message = "Argument %s for @NotNull parameter must not be null";
        break;
    }
    // Return-value checks format with no argument, and parameter checks with one.
    Object[] objArr = new Object[(i == 13 || i == 35 || i == 37) ? 0 : 1];
    switch (i) {
      case 1:
      case 22:
      case 40:
      case 49:
      case 56:
        objArr[0] = "3";
        break;
      case 2:
      case 20:
      case 26:
        objArr[0] = "4";
        break;
      case 3:
        objArr[0] = "6";
        break;
      case 4:
        objArr[0] = "7";
        break;
      case 5:
        objArr[0] = "9";
        break;
      case 6:
        objArr[0] = "11";
        break;
      case 7:
        objArr[0] = "12";
        break;
      case 8:
        objArr[0] = "13";
        break;
      case 9:
        objArr[0] = "14";
        break;
      case 10:
        objArr[0] = "15";
        break;
      case 11:
        objArr[0] = "16";
        break;
      case 12:
        objArr[0] = "17";
        break;
      case 13:
      case 35:
      case 37:
        break;
      case 14:
      case 15:
      case 18:
      case 23:
      case 24:
      case 28:
      case 30:
      case 32:
      case 33:
      case 36:
      case 38:
      case 42:
      case 44:
      case 45:
      case 46:
      case 47:
      case 50:
      case 51:
      case 53:
      case 54:
        objArr[0] = "0";
        break;
      case 17:
      case 39:
      case 48:
      case 52:
      case 55:
        objArr[0] = "2";
        break;
      case 21:
      case 27:
        objArr[0] = "5";
        break;
      default:
        objArr[0] = "1";
        break;
    }
    String strFormat = String.format(message, objArr);
    // Null return values raise IllegalStateException, and null arguments raise
    // IllegalArgumentException.
    switch (i) {
      case 13:
      case 35:
      case 37:
        throw new IllegalStateException(strFormat);
      default:
        throw new IllegalArgumentException(strFormat);
    }
  }
}
