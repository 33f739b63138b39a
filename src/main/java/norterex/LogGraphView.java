/*
 * Builds and wires the commit log graph view. The constructor creates four commit-coloring style
 * factories, a model, a reveal task queue and a GraphUpdater2 controller, and it registers a
 * refresh hook. The non-final fields are filled in later, in order. setContext comes first. Then
 * GraphTab.createContent and createHeader assign filterPanel, the filter bars and layoutHolder.
 * Then registerActions and buildMenu run, and updateLayout comes last. Refresh and reload calls go
 * through the controller, with the filter panel deciding what is reapplied, and dispose
 * unregisters the hook and releases the graph.
 */
package norterex;

import java.util.Collections;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.miratra.norterex.ActionIds;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogGraphView {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.log.graph.filter");
  /**
   * GraphUpdater2, GraphTab and FocusAwareGraphModel read these package-private fields directly
   * through their view reference.
   */
  final LogPanel model;
  final CommitGraphController controller;
  /**
   * This is the default coloring factory. It and the three factories below each wrap a base color
   * style with wrapCommitList inside a HistoryCommitProvider.
   */
  private final StyleFactory nodeRendererA;
  private final RepositoryAccess repositoryAccess;
  final GraphLogFilter graphCache;
  @NotNull
  private final GraphRepository repository;
  @Nullable
  final GraphFilterType filterType;
  final ChangeSet graphOptions;
  private final NodeRevealer taskQueue;
  /**
   * Holds the host's config store rather than a renderer. It is handed to every StyleAction and to
   * the model.
   */
  private final ConfigStore nodeRendererB;
  private final StyleFactory branchRenderer;
  private final StyleFactory mergeRenderer;
  private final StyleFactory varyingRenderer;
  @NotNull
  private final Runnable updateRunnable;
  private final WorkflowExecutor refreshHub;
  /**
   * Set through setContext. That call must come before GraphUpdater2 installs a graph, because
   * installIfChanged calls context.show without a null check.
   */
  LogViewController context;
  @Nullable
  SelectionListener selectionListener;
  private CommitViewSettings viewState;
  /**
   * Assigned only by GraphTab.createContent and null until then, while most methods here
   * dereference it.
   */
  FilterPanel filterPanel;
  LayoutHolder layoutHolder;
  private ContentBuilder contentBuilder;
  Control filterControl;
  /**
   * Stays null when filterType is non-null, because GraphTab creates the branch filter bar only
   * when filterType is null.
   */
  @Nullable
  BranchFilterPanel branchFilterPanel;
  ViewBuilder toolbar;
  AuthorFilter authorFilter;
  DateFilter dateFilter;
  PathFilterBar pathFilter;

  /**
   * Layers the style from the inside out: an optional BisectAwareStyle when bisectAware is set,
   * then GrayMergeCommitRenderer, with FirstParentHighlighter outermost. The default and varying
   * factories pass true, while the branch and merge colorings pass false.
   */
  public static ColorScheme3 wrapCommitList(@NotNull ColorScheme3 scheme, @Nullable GraphModel graph, boolean bisectAware,
      @NotNull ColorLookup colorLookup) {
    if (bisectAware) {
      scheme = new BisectAwareStyle(graph, scheme, colorLookup);
    }
    return new FirstParentHighlighter(new GrayMergeCommitRenderer(scheme, colorLookup), colorLookup);
  }

  public LogGraphView(@NotNull GraphRepository repository, @Nullable GraphFilterType filterType, com.miratra.norterex.AppContext host,
      @NotNull LayoutFilter layoutFilter, @NotNull ViewSettings settingsSource, @NotNull NoteStore noteStore,
      @NotNull ClientEnvironmentFactory options, @NotNull
      ControlTarget controlTarget, @NotNull GraphSettings settings, ChangeSet graphOptions, RepositoryAccess repositoryAccess,
      @Nullable NodeFilter nodeFilter,
      @NotNull
      Function loader, @NotNull GraphHints hints, @NotNull ColorLookup colorLookup, @Nullable LinkViewState cacheSource,
      @Nullable WorkflowManager workflowManager,
      UiExecutor executorFactory, @NotNull Runnable refreshCallback, ErrorReporter errorReporter) {
    this.repository = repository;
    this.filterType = filterType;
    this.graphOptions = graphOptions;
    this.repositoryAccess = repositoryAccess;
    this.nodeRendererB = host.getConfigStore();
    CommitViewSettings viewSettings = host.getCommitViewSettings();
    Preferences events = host.getPreferences();
    FilterConfig filterConfig = viewSettings.getFilterConfiguration();
    // Filter state is seeded from the host's filter configuration and its topological-filtering
    // flag. TopoFilteringAction later works on this same graphCache.
    this.graphCache = new GraphLogFilter(filterConfig, viewSettings.isTopoFiltering());
    GraphRefColors refColors = new GraphRefColors(colorLookup);
    // The four factories differ only in the base style. Default and varying are bisect-aware.
    // Branch and merge read context.getSelectedBranch() each time a style is built, and they skip
    // the bisect layer.
    this
        .nodeRendererA = (m, context) -> new HistoryCommitProvider(settings, wrapCommitList(new CommitColorProvider(m, refColors, colorLookup), m, true, colorLookup), colorLookup);
    this.varyingRenderer = (m, context) -> new HistoryCommitProvider(settings, wrapCommitList(new VaryingColorStyle(m, refColors, colorLookup), m, true, colorLookup), colorLookup);
    this
        .branchRenderer = (m, context) -> new HistoryCommitProvider(settings, wrapCommitList(new SelectedBranchStyle(m, context.getColumns(), refColors, colorLookup, true), m, false, colorLookup), colorLookup);
    this
        .mergeRenderer = (m, context) -> new HistoryCommitProvider(settings, wrapCommitList(new MergeGraphBuilder(m, context.getColumns(), refColors, colorLookup, true), m, false, colorLookup), colorLookup);
    LogStyleCache styleCache = host.getStyleCache();
    // The starting factory is chosen only from the default and varying factories, consulting the
    // config store. Branch and merge coloring can only be chosen later through their actions.
    StyleFactory initialStyleFactory = StyleAction.select(this.nodeRendererA, this.varyingRenderer, this.nodeRendererB);
    // The queue must exist before the model, because the model's reveal callback forwards requests
    // to it. Its provider is set only at the end of the constructor, once the controller exists.
    this.taskQueue = new NodeRevealer(runnable -> executorFactory.execute(runnable), errorReporter);
    // Nodes are fetched lazily from the host. Completion or failure goes to OverlapErrorHandler,
    // which redraws or shows an error dialog.
    OverlapCalculator nodeSource = new OverlapCalculator(() -> host.getNodeSource(true, errorReporter),
        new OverlapErrorHandler(this, errorReporter), controlTarget, host.getExecutor());
    this
        .model = new FocusAwareGraphModel(this, filterType != null, host.getDateFormatProvider(), settingsSource, refColors, initialStyleFactory, this.nodeRendererB, styleCache, hints,
        LogPanel.aheadBehindProp, true, false, request -> this.taskQueue.reveal(new RevealRequest(request)), cacheSource, nodeSource);
    // The view-model refresh is passed to Cleanup.runSafely together with the model, rather than
    // being called directly.
    this.updateRunnable = () -> Cleanup.runSafely(() -> this.model.getViewModel().refresh(), this.model);
    FirstParentHighlighter.install(this.model.getViewModel());
    // filterType == SUBTREE becomes the controller's special-type flag. The same check gates the
    // subtree merge actions and submenu below.
    this.controller = new GraphUpdater2(this, filterType == GraphFilterType.SUBTREE, repository,
        repositoryAccess, this.graphCache, this.model, workflowManager, noteStore, viewSettings, true, loader, nodeFilter, layoutFilter, events, hints, styleCache, options,
        host.getExecutor(),
        controlTarget, layoutFilter, nodeSource, refreshCallback);
    this.refreshHub = host.getNotesStore();
    this.refreshHub.subscribe(this.updateRunnable);
    // This must run last: the controller did not exist when the queue was built, and reveal
    // requests need it as their provider.
    this.taskQueue.setProvider(this.controller);
  }

  /**
   * GraphUpdater2 uses context and selectionListener on every graph install, and registerActions
   * hands viewState to the tracked-branches action, so this call must precede both.
   */
  public void setContext(@NotNull LogViewController context, @Nullable SelectionListener selectionListener, @NotNull CommitViewSettings viewState) {
    this.context = context;
    this.selectionListener = selectionListener;
    this.viewState = viewState;
  }

  @NotNull
  public LogPanel getModel() {
    return this.model;
  }

  @NotNull
  public CommitGraphController getController() {
    return this.controller;
  }

  @NotNull
  public NodeRevealer getTaskQueue() {
    return this.taskQueue;
  }

  /**
   * Registers every action under its ActionIds, and buildMenu later looks them up by the same ids.
   * Reveal actions exist only when repository access is enabled, and buildMenu checks the same
   * flag. The home reveal action captures filterPanel at this moment, so createContent should have
   * run first.
   */
  public void registerActions(MenuContext actionSet, BiConsumer consumer) {
    if (this.repositoryAccess.isEnabled()) {
      RevealPrevCommitAction revealPrevCommitAction = new RevealPrevCommitAction(this.taskQueue, actionSet, this.controller);
      consumer.accept(ActionIds.revealPrevCommit, revealPrevCommitAction);
      consumer.accept(ActionIds.revealHomeCommit, new RevealHomeCommitAction(this.taskQueue, actionSet, this.controller, this.filterPanel));
    }
    consumer.accept(ActionIds.logCommitsColoringDefault, new StyleAction(this.model, this.nodeRendererA, this.nodeRendererB, "default"));
    consumer.accept(ActionIds.logCommitsColoringBranch, new StyleAction(this.model, this.branchRenderer, this.nodeRendererB, null));
    consumer.accept(ActionIds.logCommitsColoringMerge, new StyleAction(this.model, this.mergeRenderer, this.nodeRendererB, null));
    consumer.accept(ActionIds.logCommitsColoringLegacy, new StyleAction(this.model, this.varyingRenderer, this.nodeRendererB, "varying"));
    // Each ToggleGroup binds its actions into one exclusive choice: sort order, subtree merge mode
    // and compaction each get a separate group.
    ToggleGroup sortGroup = new ToggleGroup();
    consumer.accept(ActionIds.sortCommitsAsIs, new SortOrderAction(SortMode.NATURAL, this.controller, sortGroup));
    consumer.accept(ActionIds.sortCommitsFirstParentsBeforeMergeParents, new SortOrderAction(SortMode.FIRST_PARENTS_FIRST, this.controller, sortGroup));
    consumer.accept(ActionIds.sortCommitsMergeParentsBeforeFirstParents, new SortOrderAction(SortMode.MERGE_PARENTS_FIRST, this.controller, sortGroup));
    // Subtree merge actions are registered only for SUBTREE views, matching the submenu condition
    // in buildMenu.
    if (this.filterType == GraphFilterType.SUBTREE) {
      ToggleGroup subtreeGroup = new ToggleGroup();
      consumer.accept(ActionIds.subtreeIncludeMergesChangedOnly, new SubtreeMergeAction(SubtreeMode.CHANGED_ONLY, this.controller, subtreeGroup));
      consumer.accept(ActionIds.subtreeIncludeMergesChangedAdded, new SubtreeMergeAction(SubtreeMode.CHANGED_ADDED, this.controller, subtreeGroup));
      consumer.accept(ActionIds.subtreeIncludeMergesInsignificant, new SubtreeMergeAction(SubtreeMode.INSIGNIFICANT, this.controller, subtreeGroup));
    }
    ToggleGroup compactionGroup = new ToggleGroup();
    consumer.accept(ActionIds.logShowFullGraph, new CompactionAction(CompactionMode.FULL_GRAPH, this.controller, compactionGroup));
    consumer.accept(ActionIds.logCompactFirstParents, new CompactionAction(CompactionMode.FIRST_PARENT_COMPACTION, this.controller, compactionGroup));
    consumer.accept(ActionIds.logShowOnlyFirstParents, new CompactionAction(CompactionMode.FIRST_PARENT_ONLY, this.controller, compactionGroup));
    consumer.accept(ActionIds.logTopoFiltering, new TopoFilteringAction(this.graphCache, this.controller.getSettingsStore()));
    consumer.accept(ActionIds.includeTrackedRemoteBranches, new IncludeTrackedRemoteBranchesAction(this.viewState));
  }

  /**
   * Nothing is built right away. The stored builder runs only once updateLayout hands it to
   * layoutHolder, so toolbar and menu are created from the action collection at that time. Only
   * the branch filter panel receives the actions immediately.
   */
  public void buildMenu(MenuContext actionCollection) {
    this.contentBuilder = bar -> {
      if (this.repositoryAccess.isEnabled()) {
        bar.addToolbarAction(actionCollection.getAction(ActionIds.revealPrevCommit));
        bar.addToolbarAction(actionCollection.getAction(ActionIds.revealHomeCommit));
      }
      bar.addMenu(menu -> {
        menu.add(actionCollection.getAction(ActionIds.logCommitsColoringDefault));
        menu.add(actionCollection.getAction(ActionIds.logCommitsColoringBranch));
        menu.add(actionCollection.getAction(ActionIds.logCommitsColoringMerge));
        menu.add(actionCollection.getAction(ActionIds.logCommitsColoringLegacy));
        menu.addSeparator();
        this.model.addMenuItems(menu);
        menu.addSeparator();
        menu.add(actionCollection.getAction(ActionIds.logShowFullGraph));
        menu.add(actionCollection.getAction(ActionIds.logCompactFirstParents));
        menu.add(actionCollection.getAction(ActionIds.logShowOnlyFirstParents));
        menu.addSeparator();
        menu.add(this.model.createFilterAction());
        menu.add(actionCollection.getAction(ActionIds.includeTrackedRemoteBranches));
        menu.add(actionCollection.getAction(ActionIds.logTopoFiltering));
        // The radio items appear as merge-parents-first, first-parents-first, then as-is, which is
        // the reverse of registration order. The ids must match those registered in
        // registerActions.
        Menu2.addRadioSubmenu("Sort", menu, actionCollection, ActionIds.sortCommitsMergeParentsBeforeFirstParents,
            ActionIds.sortCommitsFirstParentsBeforeMergeParents, ActionIds.sortCommitsAsIs);
        if (this.filterType == GraphFilterType.SUBTREE) {
          Menu2.addRadioSubmenu("Include Merge", menu, actionCollection, ActionIds.subtreeIncludeMergesChangedOnly, ActionIds.subtreeIncludeMergesChangedAdded,
              ActionIds.subtreeIncludeMergesInsignificant);
        }
        if (this.repositoryAccess.isEnabled()) {
          menu.addSeparator();
          menu.add(actionCollection.getAction(ActionIds.logWorkingTreeIndexPermanent));
        }
      });
    };
    if (this.branchFilterPanel != null) {
      this.branchFilterPanel.setActions(actionCollection);
    }
  }

  /**
   * Requires buildMenu (for contentBuilder) and GraphTab.createHeader (for layoutHolder) to have
   * run. After swapping content, it relays out the composite three parents above the holder's
   * control, with both changed and all set, so the enclosing containers resize to the new toolbar.
   */
  public void updateLayout() {
    this.layoutHolder.setContent(this.contentBuilder);
    this.layoutHolder.getControl().getParent().getParent().getParent().layout(true, true);
  }

  /**
   * Resets the graph, then reapplies the filter with null text and case flags while the controller
   * is revealing. The finally block turns revealing off even if applyFilter throws.
   */
  public void reloadGraph() {
    this.controller.reloadGraph();
    this.controller.setRevealing(true);
    try {
      this.filterPanel.applyFilter((String) null, (Boolean) null);
    } finally {
      this.controller.setRevealing(false);
    }
  }

  /**
   * Reapplies the filter only if the panel still matches the filter the current graph was built
   * with. Each side becomes a text and case pair: the graph's case flag is null only without
   * filter settings, and the panel's only when its text is null. Example: graph ("fix", false) and
   * panel "fix" unchecked match, so the filter is reapplied. If the panel now reads "fi", the
   * pairs differ and only a debug line is logged. With no graph and null panel text, both are
   * (null, null) and the filter is reapplied with nulls.
   */
  public void refreshIfFilterUnchanged() {
    LogCache nodeCache = this.controller.getNodeCache();
    GraphLayout2 graph = nodeCache != null ? nodeCache.getGraph() : null;
    RefLabel root = graph != null ? graph.getRoot() : null;
    LogOptions options = root != null ? root.getKey() : null;
    String title = options != null ? options.getTitle() : null;
    Boolean visible = options != null ? Boolean.valueOf(options.isVisible()) : null;
    String text = this.filterPanel.getText();
    Boolean active = text != null ? Boolean.valueOf(this.filterPanel.isActive()) : null;
    if (Objects.equals(title, text) && Objects.equals(visible, active)) {
      this.controller.setRevealing(true);
      try {
        this.filterPanel.applyFilter(title, visible);
      } finally {
        this.controller.setRevealing(false);
      }
    } else {
      LOG.debug("Filter has been changed in the meanwhile -- graph needs to be rebuilt.");
    }
  }

  public void pauseUpdates() {
    this.controller.updateGraph();
  }

  /**
   * Unregisters the exact runnable registered in the constructor before disposing the graph, so
   * the refresh hub no longer calls into it.
   */
  public void dispose() {
    this.refreshHub.unsubscribe(this.updateRunnable);
    this.controller.dispose();
  }

  /**
   * The tab writes its controls into this view's fields as it builds them. The controller then
   * binds the model's status text to the tab.
   */
  public ViewTab createTab(TabHost viewController) {
    GraphTab tab = new GraphTab(this, "graph", GraphTexts.getDescription(), viewController);
    this.controller.bindStatusText(this.model, tab);
    return tab;
  }

  public Runnable getRefreshAction() {
    return (Runnable) this.filterPanel.getSelectedItem();
  }

  /**
   * Refreshes with an empty set and no cancellation, using the caller's progress, which this
   * method does not close.
   */
  public void refresh(@NotNull UpdateMode mode, @Nullable RevisionRef revision, @Nullable NodeFilter nodeFilter,
      @NotNull ClosableProgress progress) throws RepositoryException {
    this.controller.refreshWith(Collections.emptySet(), mode, revision, nodeFilter, progress, CancelToken.NONE);
  }

  /**
   * Reads the node cache and the snapshot together under the repository's lock so both come from
   * one moment. If either is null, nothing is refreshed and no error is raised. Otherwise a
   * progress opened from the cached nodes is closed around the refresh.
   */
  public void refresh(@NotNull UpdateMode mode, @Nullable RevisionRef refId, @Nullable NodeFilter nodeFilter)
      throws RepositoryException {
    LogCache nodeCache;
    GraphSnapshot snapshot;
    synchronized (this.repository) {
      nodeCache = this.repository.getNodeCache();
      snapshot = this.repository.getSnapshot();
    }
    if (nodeCache != null && snapshot != null) {
      try (ClosableProgress progress = this.controller.refreshForRef(nodeCache.getReader(), Action3.NONE)) {
        this.controller.refreshWith(Collections.emptySet(), mode, refId, nodeFilter, progress, CancelToken.NONE);
      }
    }
  }

  /**
   * Runs the task on the calling thread with CancelToken.NONE, so it cannot be cancelled from
   * here.
   */
  public void execute(@NotNull GraphTask task, @NotNull ClosableProgress progress) {
    task.run(CancelToken.NONE);
  }
}
