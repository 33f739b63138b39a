package norterex;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log window: the history of the repositories it shows, one tab each with the commit graph and, below it, the
 * selected commit's details. The window is titled with the selected repository's name.
 */
public final class LogTab extends Tab {
    private static final String loadingText = DisplayHelper.format("Loading");

    private final Set<Repository5> repositories = new LinkedHashSet<>();
    private final Map<Repository5, RepositoryLog> logs = new LinkedHashMap<>();
    private final ColorLookup colorLookup;
    private final GraphRefColors refColors;
    private final ActionRegistry labels = new ActionRegistry();
    private CTabFolder folder;
    // the path whose log the window shows; the root for the repositories' whole logs
    @NotNull
    private RelativePath logPath = RelativePath.ROOT;

    public LogTab(@NotNull AppContext app) {
        super(app, "log", TabMode.log);
        colorLookup = new ColorLookup(Cleanup.getDisplay());
        refColors = new GraphRefColors(colorLookup);
        GraphActions.register(labels);
        LogActions.register(labels);
        init();
        setTitle("");
    }

    /** Opens a log window on the repositories, showing {@code active} (or the first). */
    @NotNull
    public static LogTab open(@NotNull AppContext app, @NotNull Set<Repository5> repositories, @Nullable Repository5 active) {
        final LogTab tab = new LogTab(app);
        tab.show();
        tab.addRepositories(repositories, active, true, true);
        return tab;
    }

    /** Opens a log window on the log of the repository's file or folder at {@code path} (the `log` request's). */
    @NotNull
    public static LogTab openPathLog(@NotNull AppContext app, @NotNull Repository5 repository, @NotNull RelativePath path) {
        final LogTab tab = new LogTab(app);
        tab.logPath = path;
        tab.show();
        tab.addRepositories(Set.of(repository), repository, true, true);
        return tab;
    }

    @NotNull
    @Override
    protected Control createContent(@NotNull Composite parent) {
        folder = new CTabFolder(parent, SWT.TOP | SWT.FLAT);
        folder.addListener(SWT.Selection, e -> {
            final RepositoryLog log = selectedLog();
            if (log != null) {
                setTitle(log.repository.getName());
            }
        });
        return folder;
    }

    /** Coming back to the window, its graphs follow what changed in the repositories meanwhile. */
    @Override
    protected void hookListeners(@NotNull Shell shell) {
        shell.addListener(SWT.Activate, e -> logs.values().forEach(RepositoryLog::refresh));
    }

    @Override
    protected void onDispose() {
        logs.values().forEach(RepositoryLog::dispose);
        logs.clear();
    }

    @NotNull
    @Override
    public Set<Repository5> getRepositories() {
        return Set.copyOf(repositories);
    }

    @Override
    public void addRepositories(@NotNull Set repositories, @Nullable Repository5 active, boolean select,
                                boolean activate) {
        for (Repository5 repository : (Set<Repository5>) repositories) {
            if (this.repositories.add(repository)) {
                final RepositoryLog log = new RepositoryLog(repository);
                logs.put(repository, log);
                log.load();
            }
        }
        final Repository5 shown = active != null ? active : (Repository5) Joiner.firstOrNull(repositories);
        if (select && shown != null && logs.containsKey(shown)) {
            folder.setSelection(logs.get(shown).item);
            setTitle(shown.getName());
        } else if (folder.getSelection() == null && !logs.isEmpty()) {
            final RepositoryLog first = logs.values().iterator().next();
            folder.setSelection(first.item);
            setTitle(first.repository.getName());
        }
        if (activate) {
            activate();
        }
    }

    /** Layers a colouring as the first-commit log view does: bisect states, gray merges, first parents. */
    @NotNull
    private ColorScheme3 wrapCommitList(@NotNull ColorScheme3 scheme, @Nullable GraphModel graph, boolean bisectAware) {
        return LogGraphView.wrapCommitList(scheme, graph, bisectAware, colorLookup);
    }

    /** The action with the label the log view's actions are registered with (GraphActions, LogActions). */
    @NotNull
    private Action2 labelled(@NotNull Action2 action, @NotNull Event2 id) {
        action.setText(labels.find(id).getLabel());
        action.bindTo(id);
        return action;
    }

    /** A button of the log's tool bar for the action, enabled while the action is. */
    private static void addToolItem(@NotNull ToolBar bar, @NotNull Action2 action) {
        final ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setText(action.getText());
        item.setEnabled(action.isEnabled());
        item.addListener(SWT.Selection, e -> action.run());
        action.addListener(property -> {
            if (!item.isDisposed()) {
                item.setEnabled(action.isEnabled());
            }
        });
    }

    /** Selects the commit in the repository's graph; while the graph loads, once it is shown. */
    public void revealCommit(@NotNull Repository5 repository, @NotNull CommitId commit) {
        final RepositoryLog log = logs.get(repository);
        if (log == null) {
            return;
        }
        if (log.loading || log.model == null) {
            log.pendingReveal = commit;
        } else {
            log.showCommit(commit);
        }
    }

    @Nullable
    private RepositoryLog selectedLog() {
        final CTabItem item = folder.getSelection();
        return item != null ? (RepositoryLog) item.getData() : null;
    }

    /**
     * One repository's tab: its commit graph, loaded with the program's log model, over the selected commit's details. Commits
     * are revealed through the first-commit log view's NodeRevealer, with this tab as its provider.
     */
    private final class RepositoryLog implements DetailsListener, RevealProvider, RevealContext {
        final Repository5 repository;
        final CTabItem item;
        final LogPanel graph;
        final SearchModel details;
        @Nullable
        RepoModel model;
        final GraphLogFilter logFilter;
        // while a load runs: the graph does not grow then
        boolean loading;
        // counts the loads: only the latest one's graph is shown
        int generation;
        // the refs the graph is loaded from, with the commits revealed in it
        GraphSeeds seeds = RepoModel.defaultConfig;
        // the commit to select once the graph that includes it is shown
        @Nullable
        CommitId pendingReveal;
        // the graph's commit order, as the Sort menu chooses it
        @NotNull
        SortMode sortMode = SortMode.NATURAL;
        // how much of the graph shows, as the options choose it (kept in the view settings, as the first-commit log view keeps it)
        @NotNull
        CompactionMode compaction;
        // the commits selected before the selected one (latest first), for Back; the one Back reveals is not put back on it
        final Deque<CommitId> previous = new ArrayDeque<>();
        @Nullable
        CommitId selectedId;
        @Nullable
        CommitId backTarget;
        // whether the graph starts from the remote branches the local branches track (Include Tracked Remote Branches); else they are left out
        boolean includeTracked = true;
        final RefExclusions trackedRemotes = refs -> new HashSet<>(refs.getRefRelations().values());
        final Action2 back;
        final Action2 home;
        final NodeRevealer revealer;
        @Nullable
        final OverlapCalculator overlaps;
        // the load a reveal prepared in the UI thread (isRevealed) for its task to run in the background (createRevealTask)
        @Nullable
        private volatile RevealLoad revealLoad;

        RepositoryLog(@NotNull Repository5 repository) {
            this.repository = repository;
            revealer = new NodeRevealer(app.getExecutor(), getErrorReporter());
            revealer.setProvider(this);
            final Composite page = WidgetSetup.createComposite(folder);
            page.setLayout(new GridLayout(3, false));
            // the commit filter field beside the options, as the first-commit GraphTab places its filter panel
            final CommitViewSettings viewSettings = app.getCommitViewSettings();
            logFilter = new GraphLogFilter(viewSettings.getFilterConfiguration(), viewSettings.isTopoFiltering());
            final GraphPane filterPane = new GraphPane(logFilter, page);
            filterPane.getComponent().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            compaction = viewSettings.getCompactionMode();
            seeds = new GraphSeeds(selection());
            logFilter.addListener(explicit -> reselect());
            // Back and Go to HEAD before the options, as LogGraphView.buildMenu puts them into the view's bar
            final ToolBar revealBar = new ToolBar(page, SWT.FLAT | SWT.RIGHT);
            back = labelled(new RevealPrevCommitAction(previous, commit -> {
                backTarget = commit;
                showCommit(commit);
            }), ActionIds.revealPrevCommit);
            home = labelled(new RevealHomeCommitAction(() -> model != null && model.getRepoInfo() != null
                                                             ? model.getRepoInfo().getHeadCommit() : null, this::showCommit),
                            ActionIds.revealHomeCommit);
            addToolItem(revealBar, back);
            addToolItem(revealBar, home);
            final ToolBarWidget toolBar = new ToolBarWidget(page, false, true, false);
            toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
            final SashForm sash = new SashForm(page, SWT.VERTICAL);
            sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
            // the commit colourings of the first-commit log view (LogGraphView): default, by the HEAD branch, by merge
            final StyleFactory defaultStyle = (log, columns) -> wrapCommitList(new CommitColorProvider(log, refColors, colorLookup), log, true);
            final StyleFactory branchStyle = (log, columns) -> wrapCommitList(new SelectedBranchStyle(log, columns.getColumns(), refColors,
                                                                                                      colorLookup, true), log, false);
            final StyleFactory mergeStyle = (log, columns) -> wrapCommitList(new MergeGraphBuilder(log, columns.getColumns(), refColors,
                                                                                                  colorLookup, true), log, false);
            // Legacy: each branch's colour varies by its name (LogGraphView's varying factory); the window starts with the default or
            // the legacy colouring, whichever was chosen last (StyleAction.select, as LogGraphView does)
            final StyleFactory legacyStyle = (log, columns) -> wrapCommitList(new VaryingColorStyle(log, refColors, colorLookup), log, true);
            final ConfigStore config = app.getConfigStore();
            // the Overlap column, as the first-commit log view gives its model one (LogGraphView's OverlapCalculator over the
            // program's overlap engine); offered unless the commitnet.overlap setting is off
            final ErrorReporter reporter = getErrorReporter();
            overlaps = OverlapColumn.overlapFeature.isEnabled()
                       ? new OverlapCalculator(() -> app.getNodeSource(true, reporter), new ResultListener() {
                           @Override
                           public void onCompleted() {
                               graph.flush();
                           }

                           @Override
                           public void onError(@NotNull RepositoryException exception) {
                               ErrorDialogs.showError(exception, false, reporter);
                           }
                       }, new ControlTarget(LogTab.this, reporter), app.getExecutor())
                       : null;
            graph = new LogPanel(false, app.getDateFormatProvider(), new ViewSettings(Cleanup.getTheme()), refColors,
                                 StyleAction.select(defaultStyle, legacyStyle, config), config, app.getDisplayChanges(),
                                 LayoutStrategy.DEFAULT, LogPanel.aheadBehindProp, false, false, this::showCommit, null, overlaps);
            final Composite graphPanel = WidgetSetup.createComposite(sash);
            graphPanel.setLayout(new FillLayout());
            graph.initControl(graphPanel);
            graph.initHandle();
            FirstParentHighlighter.install(graph.getViewModel());
            final Action2 filter = graph.createFilterAction();
            toolBar.addMenu(Icons.menu(), "Options", menu -> {
                menu.add(labelled(new StyleAction(graph, defaultStyle, config, "default"), ActionIds.logCommitsColoringDefault));
                menu.add(labelled(new StyleAction(graph, branchStyle, config, null), ActionIds.logCommitsColoringBranch));
                menu.add(labelled(new StyleAction(graph, mergeStyle, config, null), ActionIds.logCommitsColoringMerge));
                menu.add(labelled(new StyleAction(graph, legacyStyle, config, "varying"), ActionIds.logCommitsColoringLegacy));
                menu.addSeparator();
                graph.addMenuItems(menu);
                menu.addSeparator();
                menu.add(compactionAction(ActionIds.logShowFullGraph, CompactionMode.FULL_GRAPH));
                menu.add(compactionAction(ActionIds.logCompactFirstParents, CompactionMode.FIRST_PARENT_COMPACTION));
                menu.add(compactionAction(ActionIds.logShowOnlyFirstParents, CompactionMode.FIRST_PARENT_ONLY));
                menu.addSeparator();
                menu.add(filter);
                menu.add(labelled(new IncludeTrackedRemoteBranchesAction(() -> includeTracked, included -> {
                    includeTracked = included;
                    reselect();
                }), ActionIds.includeTrackedRemoteBranches));
                menu.add(labelled(new TopoFilteringAction(logFilter, viewSettings), ActionIds.logTopoFiltering));
                // in the first-commit log view's order (LogGraphView.buildMenu)
                menu.addSubmenu("Sort", sortAction(ActionIds.sortCommitsMergeParentsBeforeFirstParents, SortMode.MERGE_PARENTS_FIRST),
                                sortAction(ActionIds.sortCommitsFirstParentsBeforeMergeParents, SortMode.FIRST_PARENTS_FIRST),
                                sortAction(ActionIds.sortCommitsAsIs, SortMode.NATURAL));
            });
            graph.getViewModel().setStatusMessage(loadingText);
            details = new SearchModel(new PanelHost(sash), app, this);
            details.setCount(0);
            sash.setWeights(7, 3);
            graph.addListener(this::selectionChanged);
            graph.getRepositoryContext().setListener((RowListener) (firstRow, lastRow) -> maybeLoadMore(lastRow));
            item = new CTabItem(folder, SWT.NONE);
            item.setText(logPath.isRoot() ? repository.getName() : repository.getName() + ": " + logPath);
            item.setToolTipText(repository.getPath().toString());
            item.setControl(page);
            item.setData(this);
        }

        @NotNull
        private Action2 sortAction(@NotNull Event2 id, @NotNull SortMode mode) {
            return labelled(new SortOrderAction(mode, () -> sortMode, chosen -> {
                sortMode = chosen;
                load();
            }), id);
        }

        @NotNull
        private Action2 compactionAction(@NotNull Event2 id, @NotNull CompactionMode mode) {
            return labelled(new CompactionAction(mode, () -> compaction, chosen -> {
                compaction = chosen;
                app.getCommitViewSettings().setCompactionMode(chosen);
                reselect();
            }), id);
        }

        /** Loads the graph again for the refs the options select now. */
        private void reselect() {
            seeds = new GraphSeeds(selection(), seeds.getSeedIds(), !seeds.getSeedIds().isEmpty(), 0);
            load();
        }

        /**
         * The refs the graph starts from (without the tracked remote branches unless they are included), filtered as the filter
         * field says (the matches linked as in the history with Topological Filtering, else listed); only first parents are
         * followed for that compaction (as CommitGraphController).
         */
        @NotNull
        private RefSelection2 selection() {
            final TreeStateProvider filter = logFilter.getFilter();
            return new ScopedRefSelection(RefScope.localAndMainBranches, compaction == CompactionMode.FIRST_PARENT_ONLY
                                                                         ? CommitSetFactory.of(Set.of()) : CommitSetFactory.DEFAULT,
                                          filter != null && !logFilter.isIncludeMerges() ? new FlatLogFilter(filter) : filter, null,
                                          Mode.DEFAULT, includeTracked ? RefExclusions.EMPTY : trackedRemotes);
        }

        /** Reads the repository's refs and graph in the background and shows the graph when it is loaded. */
        void load() {
            load(0, seeds);
        }

        /** Reads the repository again; the graph is loaded again only if the refs changed. */
        void refresh() {
            if (!loading && model != null) {
                load(0, null);
            }
        }

        /** As the history does: scrolled near the last row of a graph a commit limit cut off, the graph grows by more commits. */
        private void maybeLoadMore(int lastRow) {
            final GraphLayout2 layout = graph.getSnapshot();
            if (loading || model == null || layout == null || layout.isKeepAll() || layout.hasCustomRoot() || layout.isFullyLoaded()
                || lastRow < graph.getRepositoryContext().getRowCount() * 9 / 10) {
                return;
            }
            load(1000, seeds);
        }

        /** Loads the graph for the seeds (null: the shown graph's, only if the refs changed); with {@code more} above 0, the shown graph and that many more commits. */
        private void load(int more, @Nullable GraphSeeds loadSeeds) {
            loading = true;
            final int current = ++generation;
            final RepoModel shown = model;
            final SortMode sort = sortMode;
            final CompactionMode compact = compaction;
            final ErrorReporter reporter = getErrorReporter();
            app.getExecutor().execute(() -> {
                try {
                    loadNow(more, loadSeeds, current, shown, sort, compact);
                } catch (RepositoryException e) {
                    Cleanup.asyncExec(() -> loading = false, graph);
                    ErrorDialogs.showError(e, false, reporter);
                }
            });
        }

        /** Loads the graph in the calling (background) thread; it is shown in the UI thread unless a later load started. */
        private void loadNow(int more, @Nullable GraphSeeds loadSeeds, int current, @Nullable RepoModel shown, @NotNull SortMode sort,
                             @NotNull CompactionMode compact) throws RepositoryException {
            final Path path = repository.getPath();
            RepoModel start = shown;
            if (start == null) {
                start = RepoModel.create(path, RefreshTarget.of(0));
                final ConversationRef root = ConversationRef.rootFor(path, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
                start = RepoModel.withRepoPaths(start, new RepoPaths(root.getPath()), start.getScope());
            }
            final RefreshContext.Done done = (loaded, finished) -> {
                if (finished) {
                    Cleanup.asyncExec(() -> {
                        if (current == generation) {
                            show(loaded);
                        }
                    }, graph);
                }
            };
            final RefreshContext context = new RefreshContext(new NodeCacheRegistry(), WorkflowManager.DEFAULT, 0);
            context.setGraphOptions(new GraphSortOrder(sort, null), logPath);
            context.setCompaction(compact);
            if (more > 0) {
                context.refresh(start, RefreshTarget.of(1), more, CancelToken.NONE, done);
            } else {
                context.refresh(start, loadSeeds, RefreshTarget.of(1), false, List.of(), CancelToken.NONE, done);
            }
        }

        private void show(@NotNull RepoModel loaded) {
            model = loaded;
            loading = false;
            final GraphLayout2 layout = loaded.getGraph();
            home.refresh();
            graph.updateHead(layout);
            graph.updateSnapshot(layout, false, false, graph.prepareColors(layout), null);
            if (overlaps != null) {
                overlaps.setGraph(layout);
            }
            final CommitId reveal = pendingReveal;
            pendingReveal = null;
            final CommitEntry revealed = reveal != null ? graph.findEntry(reveal) : null;
            if (revealed != null) {
                graph.selectItem(revealed);
            }
        }

        private void selectionChanged() {
            final List selected = graph.getSelectedItems();
            final RepoModel shown = model;
            final CommitId id = selected.size() == 1 ? ((CommitEntry) selected.getFirst()).getCommitId() : null;
            if (id != null && !id.equals(selectedId)) {
                if (selectedId != null && !id.equals(backTarget)) {
                    previous.push(selectedId);
                }
                backTarget = null;
                selectedId = id;
                back.refresh();
            }
            if (selected.size() == 1 && shown != null) {
                details.showDetails((CommitEntry) selected.getFirst(), shown.getRepoInfo(), null, false);
            } else {
                details.setCount(selected.size());
            }
        }

        /** Reveals the commit: selects its row; a commit the graph does not show yet is loaded into it (as a seed) and then selected. */
        @Override
        public void showCommit(@NotNull CommitId commitId) {
            revealer.reveal(new RevealRequest(commitId));
        }

        /**
         * Selects the request's commit if the graph shows it (true). Else, when the graph can take it, prepares loading it as a
         * seed and answers false, so that the revealer runs {@link #createRevealTask}; while a load runs there is nothing to do.
         */
        @Override
        public boolean isRevealed(@NotNull RevealRequest request) {
            Cleanup.assertEdt();
            GraphSeeds withCommits = seeds;
            CommitId missing = null;
            for (CommitId commitId : request.getCommitIds()) {
                final CommitEntry entry = graph.findEntry(commitId);
                if (entry != null) {
                    graph.selectItem(entry);
                } else {
                    missing = commitId;
                    withCommits = withCommits.withCommit(commitId);
                }
            }
            if (missing == null || loading || model == null) {
                return true;
            }
            pendingReveal = missing;
            seeds = withCommits;
            loading = true;
            revealLoad = new RevealLoad(++generation, withCommits, model, sortMode, compaction);
            return false;
        }

        /** Loads the graph with the revealed commits in the revealer's background task; the graph shows and selects them then. */
        @Override
        @Nullable
        public Runnable createRevealTask(@NotNull RevealRequest request, @NotNull Action3 callback, @NotNull CancelToken token)
            throws RepositoryException {
            Cleanup.assertNotUiThread();
            final RevealLoad prepared = revealLoad;
            revealLoad = null;
            if (prepared == null) {
                return null;
            }
            callback.setText(loadingText);
            try {
                loadNow(0, prepared.seeds(), prepared.generation(), prepared.shown(), prepared.sort(), prepared.compaction());
            } catch (RepositoryException | RuntimeException e) {
                Cleanup.asyncExec(() -> loading = false, graph);
                throw e;
            }
            return null;
        }

        /** The tab the revealer's requests run in. */
        @Override
        @NotNull
        public RevealContext getMonitor() {
            return this;
        }

        @Override
        public String toString() {
            return repository.getName();
        }

        @Override
        public void showDetail(@NotNull BranchRef2 branch) {
            graph.selectRef(branch, this::showCommit, getErrorReporter());
        }

        void dispose() {
            details.dispose();
            item.dispose();
        }
    }

    /** A load a reveal prepared: its generation, seeds, the graph's model and options at the time. */
    private record RevealLoad(int generation, @NotNull GraphSeeds seeds, @NotNull RepoModel shown, @NotNull SortMode sort,
                              @NotNull CompactionMode compaction) {
    }
}
