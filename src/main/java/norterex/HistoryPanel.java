/*
 * Builds and drives a commit-graph panel. The constructor assembles the graph context, the
 * branch-mode combo, the text filter pane, the toolbar banners and the options holder. It wires
 * filter, branch-mode, ref-source and resize events to needsReload, which calls buildQuery to turn
 * the view mode, branch mode, anchor and commits-to-include into GraphSeeds, stores them on the
 * repository holder and compares them with the model's config. When a model arrives, setRepoState
 * installs its graph, updates the banners and tries to select commits. Reveal requests go through
 * revealInternal and doReveal, which keep commitsToInclude and pendingReveal until the rows are
 * loaded and selected.
 */
package norterex;

import com.miratra.q.core.prop.Property;
import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HistoryPanel {
	static final Property EMPTY_PROPERTY = new EmptyProperty();

	/**
	 * Status text the graph shows until a layout is installed; load sets it again for every graph
	 * it installs.
	 */
	private static final String loadingText = DisplayHelper.format("Loading");
	private static final Logger logger = LoggerFactory.getLogger("norterex.stdRepoControls");

	@NotNull private final ModelRepository repoHolder;
	@NotNull private final RefFilter refSource;
	final Context commitGraph;
	private final Composite container;
	private final MenuCombo branchFilter;
	private final CommitInfoPanel infoPanel;
	private final LocalChangesBanner detailsPanel;
	private final StatusPanel statusPanel;
	private final TreeView treeView;
	@NotNull final ModeSelectionController viewMode;
	private final CommitViewSettings repoContext;
	private final GraphRefColors cacheBuilder;
	private final ColorLookup settings;
	@NotNull final CommandState dataSource;
	private final StyleFactory rowProvider;
	private final GraphScroller scroller;
	private final ViewBuilder toolbarHost;
	private final Runnable refreshAction;
	private final SettingsListener settingsListener;
	private final Preferences preferences;

	final GraphLogFilter logFilter;
	private final LinkContextMenu filterHost;
	private final ConfigStore config;
	private final CommitSelectionListener selectionListener;
	private final Debouncer debouncer;
	final OptionsMenu optionsMenu;
	private final WorkflowExecutor settingsRegistry;
	final GraphPane graphPane;
	private final OverlapCalculator loader;
	private final AnchorPolicy anchorPolicy = new AnchorPolicy();

	/**
	 * Constant order must match the three combo entries: the constructor selects by ordinal() and
	 * the combo listener maps the index back through values(), so reordering either breaks the
	 * mapping.
	 */
	BranchMode branchMode = BranchMode.allMyBranches;
	/**
	 * Anchor copied from the mode controller's focus by captureAnchor; buildQuery passes it into
	 * the RefSelection2 so that the next query keeps it in view.
	 */
	@Nullable private Reveal pendingRef;
	/**
	 * Read lazily through the supplier given to CommitMenu in setContextMenu, so the menu sees
	 * whatever setRevealHandler stored last.
	 */
	@Nullable private Action2 revealAction;
	/**
	 * Replaced rather than mutated: buildQuery and setRepoState each build a new HistoryState from
	 * the previous one, and isUpToDate compares its viewType with the current mode.
	 */
	HistoryState historyState;
	/**
	 * Last model passed to setRepoState; null before the first install and after dispose, which
	 * makes isReady false and makes load's Check.notNull fail.
	 */
	RepoModel currentRepo;
	/**
	 * Besides showing the options panel in refreshOptions, a true value forces revealInternal to
	 * take the reload path instead of selecting in place.
	 */
	boolean busy;
	/**
	 * Set by setBusy; refreshOptions shows the debounced options panel while this or busy is true.
	 */
	private boolean visible;
	@Nullable private String statusText;

	/**
	 * We are waiting for those commits.
	 */
	@NotNull private Set commitsToInclude;
	/**
	 * We are going to reveal those commits.
	 */
	@NotNull private Set pendingReveal = Set.of();

	/**
	 * Construction order matters: historyState and loader must exist before the graph context
	 * takes the loader, and the context must exist before panels, listeners and the filter group
	 * attach to it. The ref-drawer lambda reads currentRepo when it draws, so it assumes
	 * setRepoState has already run.
	 */
	public HistoryPanel(@NotNull ModelRepository repoHolder, @NotNull PanelHost host, @NotNull StateProvider stateProvider,
			@NotNull RefFilter refSource, @NotNull ModeSelectionController viewMode,
			@NotNull AppContext app,
			@NotNull CommandState commandState,
			@NotNull ColorLookup settings,
			ErrorReporter reporter) {
		this.repoHolder = repoHolder;
		this.refSource = refSource;
		this.viewMode = viewMode;
		this.repoContext = app.getCommitViewSettings();
		this.settings = settings;
		this.dataSource = commandState;

		this.cacheBuilder = new GraphRefColors(settings);
		// Read once here and captured by rowProvider, so later changes to this preference do not
		// reach renderers built by this panel.
		final boolean useLaneColorsForCommits = app.getPreferences().getBoolean("std.graph.laneColorsForCommits", true);
		// Builds the renderers per graph. Refs whose name starts with refs/pulls/ take the colors
		// of the matching pull request; any other ref, or a pull ref the model does not find,
		// falls back to BranchColorAssigner.
		this.rowProvider = (graph, layout) -> {
            final BiFunction<BranchRef2, ConnectorColors, CommitList> refColor = (ref, colors) -> {
                CommitList colorer;
                if (ref.getName().startsWith("refs/pulls/")) {
                    colorer = Maybe.apply(repoHolder.getModel().getPullRequests().find(ref), (pull) -> {
                        return PullColors.colorFor(pull, colors);
                    });
                } else {
                    colorer = null;
                }
                return colorer != null ? colorer : BranchColorAssigner.resolveColor(ref, colors);
            };
            final CommitColorProvider laneProvider = new CommitColorProvider(graph, cacheBuilder, settings, refColor);
            return CommitColorRenderers.create(laneProvider, graph, useLaneColorsForCommits, settings);
        };
		final ChangeNotifier dateFormat = app.getDisplayChanges();
		final RefDrawerFactory drawer = RefDrawerFactory.of(false);
		this.config = app.getConfigStore();
		// Initial state uses the controller's current mode and the show-tags setting, which
		// defaults to true when absent.
		this.historyState = HistoryState.create(viewMode.getMode(), this.rowProvider, config.getBoolean("std.graph.history.showTags", true));
		// The loader's UI target reports itself disposed as soon as the host control is disposed;
		// LoadCallback receives the load results for this panel.
		this.loader = new OverlapCalculator(() -> app.getNodeSource(true, reporter), new LoadCallback(this, reporter), new DisposableEdtTarget(reporter) {
			@Override
			public boolean isDisposed() {
				return host.getControl().isDisposed();
			}
		}, app.getExecutor());
		this.commitsToInclude = Set.of();

		final LogColumnConfig columns = new LogColumnConfig(app.getDateFormatProvider(), "log.git", config, dateFormat);
		this.container = host.getControl();
		// The drawer callback uses RefDrawer for items whose info is a BranchChangeInfo whose ref
		// matches a pull request of currentRepo, and the default drawer otherwise. The last
		// callback lets the graph reveal a commit by id through revealCommit.
		this.commitGraph = new Context(false, app.getDateFormatProvider(), new ViewSettings(Cleanup.getTheme()), this.cacheBuilder, this.rowProvider, LayoutStrategy.DEFAULT, (item, shape, bounds, index) -> {
			final PullRequestIndex pulls = this.currentRepo.getPullRequests();
			final PullRequest pull = Maybe.of(item.getInfo(), BranchChangeInfo.class).map((changeInfo) -> {
				return changeInfo.getRef();
			}).map((ref) -> {
				return pulls.find(ref);
			}).get();
			if (pull != null) {
				return new RefDrawer(pull, Check.notNull(item.getInfo()), shape, bounds, index);
			} else {
				return drawer.createDrawer(item, shape, bounds, index);
			}
		}, false, false, columns, this.loader, (commitId) -> {
			this.revealCommit(commitId);
		}, null);
		FirstParentHighlighter.install(this.commitGraph);
		// Entry order equals BranchMode order; see the branchMode field.
		this.branchFilter = new MenuCombo(this.container, "All my branches", "Compacted my branches", "Only current branch (HEAD)");
		this.branchFilter.setSelectedIndex(this.branchMode.ordinal());
		// Clearing included and pending commits before reloading stops the new query from still
		// carrying commits requested under the previous branch mode.
		this.branchFilter.addListener(SWT.Selection, (e) -> {
			this.branchMode = BranchMode.values()[this.branchFilter.getSelectedIndex()];
			this.resetRevealed();
			this.cancelReveal();
			this.needsReload();
		});

		final FilterConfig filterConfig = this.repoContext.getFilterConfiguration();
		this.logFilter = new GraphLogFilter(filterConfig, true);
		// When the filter pane becomes visible with rows selected, those rows are revealed without
		// clearing the filter and without animation. Otherwise, with nothing selected or the pane
		// hidden, pending reveals are dropped and the graph reloads.
		this.logFilter.addListener((visible) -> {
			if (visible) {
				final Set keys = Keyed.collectKeys(this.commitGraph.getGraphComponent().getSelectedRows());
				if (keys.size() >= 1) {
					this.revealInternal(keys, false, false);
					return;
				}
			}

			this.cancelReveal();
			this.resetRevealed();
			this.needsReload();
		});
		this.toolbarHost = new ViewBuilder(this.container, () -> {
			this.refresh();
		});
		final ToolbarFactory toolbar = ToolbarFactory.create(this.toolbarHost.getComposite());
		this.commitGraph.addPanel(toolbar.getPanel());
		this.commitGraph.setStatusMessage(loadingText);
		final ChangeSet changeSet = new ChangeSet();
		changeSet.setControl(this.commitGraph.getGraphComponent().getControl());
		this.filterHost = this.commitGraph.createLinkMenu(changeSet);
		this.scroller = new GraphScroller();

		final RepositoryContext context = this.commitGraph.getGraphComponent();
		// Each scroll reports the last visible row so that maybeLoadMore can extend the history
		// near the end.
		context.setListener((RowListener) (firstRow, lastRow) -> {
			this.maybeLoadMore(lastRow);
		});
		final Control control = context.getControl();
		// Debounced resize reload; it fires only through the filtered listener below.
		final ResizeHandler resizer = new ResizeHandler(() -> this.needsReload(), 150, control);
		control.addListener(SWT.Resize, (e) -> {
			// Only agentCompact queries depend on the viewport, because getScrollOffset reads the
			// control size and offset, so other modes skip the reload on resize.
			if (this.viewMode.getMode() == ViewType.agentCompact && control.isVisible()) {
				resizer.scheduleUpdate();
			}
		});
		this.graphPane = new GraphPane(this.logFilter, this.container);
		this.treeView = this.toolbarHost.add(new TreeView(new TreeCallback(this), this.logFilter, this.commitGraph));
		this.infoPanel = this.toolbarHost.add(new CommitInfoPanel());
		this.detailsPanel = this.toolbarHost.add(new LocalChangesBanner());
		this.statusPanel = this.toolbarHost.add(new StatusPanel());
		final Control toolbarControl = this.toolbarHost.addToolbar(toolbar, true);
		final StackPanel holder = new StackPanel(this.container);
		final ToolBarWidget toolBar = new ToolBarWidget(holder, false, true, false);
		// Column items are always offered; OptionsAction appears only in the history and
		// agentCompact modes.
		toolBar.addMenu(Icons.menu(), "Options", (menu) -> {
			columns.addMenuItems(menu);
			if (this.viewMode.getMode() == ViewType.history	|| this.viewMode.getMode() == ViewType.agentCompact) {
				menu.addSeparator();
				menu.add(new OptionsAction(this, this.config));
			}
		});
		holder.show(toolBar);
		this.optionsMenu = new OptionsMenu(Icons.toolbar(), holder);
		// After the debounce, the holder shows the options panel when a control is passed and
		// returns to the toolbar on null.
		this.debouncer = new Debouncer(host.getControl(), 1000L, (optionsControl) -> {
			if (optionsControl != null) {
				this.optionsMenu.setPanel(optionsControl);
				holder.show(this.optionsMenu.getPanel());
			} else {
				holder.show(toolBar);
			}
		});
		// branch filter, text filter and options in a row above the banners and the graph
		this.container.setLayout(new GridLayout(3, false));
		// moveBelow fixes the z-order, which GridLayout uses as cell order: branch combo, filter
		// pane, options holder, then the toolbar host.
		this.graphPane.getComponent().moveBelow(this.branchFilter);
		holder.moveBelow(this.graphPane.getComponent());
		this.branchFilter.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		this.graphPane.getComponent().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		holder.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// The toolbar host spans all three columns and takes the remaining space below the top
		// row.
		toolbarControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		this.commitGraph.setFilterGroup(this.createFilterGroup(stateProvider, app));
		this.selectionListener = new CommitSelectionListener(this.commitGraph);
		this.commitGraph.getGraphComponent().addListener(SWT.MouseDown, this.selectionListener);
		this.commitGraph.getGraphComponent().addListener(SWT.KeyDown, this.selectionListener);
		// a commit dragged in the graph moves between two rows or is squashed into the row it is dropped on
		CommitDropListener.install(this, app, stateProvider, reporter);
		// The refs mode builds its paths from this source, so any change of its filter triggers a
		// reload.
		refSource.addListener((filter) -> {
			this.needsReload();
		});
		// Kept in a field so that dispose can unlisten the same instance; it triggers a silent
		// model refresh.
		this.settingsListener = (set) -> {
			this.repoHolder.refresh(true, Collections.emptyList(), RefreshScope.SILENT);
		};
		// Graph refresh is posted asynchronously through Cleanup with the graph as its target; the
		// same instance is unsubscribed in dispose.
		this.refreshAction = () -> {
			Cleanup.asyncExec(() -> {
				this.commitGraph.refresh();
			}, this.commitGraph);
		};
		this.preferences = app.getPreferences();
		this.preferences.listen("settings.preferences", this.settingsListener);
		this.settingsRegistry = app.getNotesStore();
		this.settingsRegistry.subscribe(this.refreshAction);
		repoHolder.addListener(new RepoListener(this));
	}

	/**
	 * Unhooks the preference and notes listeners registered in the constructor, then resets the
	 * graph, disposes the widgets and clears the loader. Clearing currentRepo makes isReady false
	 * afterwards.
	 */
	public void dispose() {
		this.preferences.unlisten(this.settingsListener);
		this.settingsRegistry.unsubscribe(this.refreshAction);
		this.commitGraph.reset();
		this.toolbarHost.dispose();
		this.container.dispose();
		this.loader.clear();
		this.currentRepo = null;
	}
	public Control getControl() {
		return this.container;
	}

	/**
	 * Snapshot of the graph selection for the surrounding views. It returns EMPTY when the model
	 * has no repo info. The tree builder gets every selected commit plus all refs of the loaded
	 * graph.
	 */
	public HistoryViewState getViewState() {
		final RepoModel repo = this.repoHolder.getModel();
		final ConversationRef repoRef = repo.getRepoInfo();
		if (repoRef == null) {
			return HistoryViewState.EMPTY;
		}
		final List selectedCommits = this.commitGraph.getGraphComponent().getSelectedRows();
		final BranchSnapshot wanderingBranch = this.selectionListener.branch;
		final WorkflowScope anchor = this.selectionListener.scope;
		
		final TreeBuilder treeBuilder = new TreeBuilder(this.repoContext);
		final List selectedRefs = new ArrayList();
		final Iterator iterator = selectedCommits.iterator();

		while (iterator.hasNext()) {
			final CommitEntry commit = (CommitEntry) iterator.next();
			final RefInfo changeInfo = commit.getRef();
			if (changeInfo != null) {
				selectedRefs.add(changeInfo.getRef());
			}

			treeBuilder.add(commit);
		}

		// Assumes a graph is loaded whenever repo info exists; a null graph fails here.
		treeBuilder.add(Check.notNull(repo.getGraph()).getRefs());
		final ResolvedView resolvedTree = ResolvedView.create(treeBuilder.build(selectedCommits, false), null, repoRef);
		BranchSnapshot branch = null;
		PullRequest selectedRef = null;
		// Exactly one selected row with a ref makes that ref the selection and leaves branch null;
		// zero or two or more refs fall back to the branch label tracked by the selection
		// listener.
		if (selectedRefs.size() == 1) {
			selectedRef = (PullRequest) selectedRefs.getFirst();
		} else {
			branch = wanderingBranch;
		}

		return new HistoryViewState(selectedCommits, this.commitGraph.getFilterState(),
				resolvedTree, treeBuilder, branch, selectedRef, anchor, repo);
	}

	public boolean hasFocus() {
		return this.commitGraph.getGraphComponent().hasFocus();
	}

	public void setFocus() {
		this.commitGraph.getGraphComponent().getControl().setFocus();
	}

	/**
	 * The runnable is deferred until the graph context reports itself ready, so callers need not
	 * check isReady themselves.
	 */
	public void runAfterLoad(Runnable runnable) {
		this.commitGraph.runWhenReady((GraphTask) (token) -> {
			runnable.run();
		});
	}

	/**
	 * Double-click precedence: a clicked ref wins over a selection, and a selection wins over a
	 * bare commit id. A click with none of the three does nothing.
	 */
	public void setOpenHandlers(Consumer refConsumer, Consumer commitConsumer, Consumer selectionConsumer) {
		this.commitGraph.addDoubleClickHandler((commitId, ref, group, selection) -> {
			if (ref != null) {
				refConsumer.accept(ref.getRef());
			} else if (selection != null) {
				selectionConsumer.accept(selection);
			} else if (commitId != null) {
				commitConsumer.accept(commitId);
			}
		}, true);
	}

	@NotNull
	public WorkflowBatch getCommitRow(@NotNull WorkflowScope scope) {
		return this.commitGraph.markersFor(scope);
	}

	@Nullable
	public WorkflowFactory getCurrentCommit() {
		// Null when no graph layout is installed in the context.
		final GraphLayout2 m = this.commitGraph.getFilter();
		return m != null ? m.getCancelToken() : null;
	}

	public void setWorkflowHandler(@NotNull Consumer consumer) {
		this.commitGraph.setClickHandler(consumer);
	}

	public boolean isCommitVisible(@NotNull WorkflowScope scope) {
		return this.commitGraph.containsMarker(scope);
	}

	public void setFilter(MenuFiller extension) {
		this.filterHost.setFallback(extension);
	}

	public void applySettings(KeyBindings bindings) {
		this.infoPanel.initButton(bindings);
		this.detailsPanel.initButton(bindings);
		this.statusPanel.setShortcut(bindings.getKeystroke(ActionIds.stdSetModeWt));
	}

	public void setContextMenu(@NotNull MenuContext menuContext) {
		this.detailsPanel.initButton(menuContext);
		this.setFilter(new CommitMenu(menuContext, () -> this.revealAction));
	}

	public void refresh() {
		this.commitGraph.refreshGraph();
	}

	public void onModeChanged() {
		this.needsReload();
	}

	/**
	 * Has side effects: it recaptures the anchor, and buildQuery stores fresh seeds and a new
	 * historyState. With no graph installed it reports true. Otherwise it needs a non-null query,
	 * the same view type, currentRepo's graph identical (==) to the installed one, and the same
	 * ref selection.
	 */
	public boolean isUpToDate() {
		Cleanup.assertEdt();
		this.captureAnchor();
		final GraphSeeds query = this.buildQuery();
		final GraphLayout2 m = this.commitGraph.getFilter();
		if (m == null) {
			return true;
		} else {
			return query != null && this.historyState.viewType == this.viewMode.getMode()
				&& this.currentRepo != null && this.currentRepo.getGraph() == m
				&& RefSelection2.sameSelection(
						Check.notNull(this.currentRepo.getConfig()).getSelection(),
						query.getSelection());
		}
	}

	/**
	 * Refs the anchor policy does not track are ignored. In agentCompact a tracked ref clears
	 * reveal state, recaptures the anchor and reloads; other modes only reset the scroll anchors.
	 */
	public void selectRef(@Nullable BranchRef2 r) {
		Cleanup.assertEdt();
		if (!this.anchorPolicy.isTrackable(r)) {
			return;
		}

		this.scroller.reset();
		if (this.viewMode.getMode() == ViewType.agentCompact) {
			this.resetRevealed();
			this.cancelReveal();
			this.captureAnchor();
			this.needsReload();
		}
	}

	/**
	 * Stores the flag and the status text, then lets refreshOptions show or hide the options
	 * panel.
	 */
	public void setBusy(boolean b, @Nullable String status) {
		this.visible = b;
		this.statusText = status;
		this.refreshOptions();
	}

	/** Shows the graph again with the options as they are now (OptionsAction). */
	void reloadOptions() {
		// Reinstalls the same model with reveal off and no current commit, so only pendingReveal
		// can drive selection.
		if (this.currentRepo != null) {
			this.setRepoState(this.currentRepo, false, null);
		}
	}

	public boolean isReady() {
		return this.currentRepo != null && this.currentRepo.getGraph() != null;
	}

	/**
	 * Installs a model's graph. A non-null current commit becomes the only commit to include and
	 * is recorded in commitsToInclude; otherwise pendingReveal is used. Preselection needs reveal
	 * and every included commit present in the new graph. With nothing to include, the
	 * controller's selected node is selected, and revealed only on user activity (focus, a
	 * selected ref or a target mode).
	 */
	void setRepoState(@NotNull RepoModel repo, boolean reveal, @Nullable CommitId current) {
		this.currentRepo = repo;
		final boolean hasFocus = this.commitGraph.getGraphComponent().hasFocus();
		final Set includeCommits =
				current != null ? Set.of(new CommitKey(current)) : this.pendingReveal;
		if (current != null) {
			this.commitsToInclude = includeCommits;
		}

		final GraphLayout2 m = repo.getGraph();
		boolean preselect = false;
		if (includeCommits.size() >= 1) {
			if (reveal && this.trySelect(includeCommits, m, true)) {
				preselect = true;
			}
		} else {
			final CommitEntry headLine = this.viewMode.getSelectedNode();
			if (headLine != null) {
				final CommitId headCommit = headLine.getCommitId();
				final boolean userActivity = hasFocus
						|| this.viewMode.getSelectedRef() != null
						|| this.viewMode.getTargetMode() != null;
				this.trySelect(
						headCommit != null ? Collections.singleton(new CommitKey(headCommit)) : Collections.emptySet(),
						m, userActivity);
			}
		}

		// The finally clears the graph's selected-row set on every exit, including the early
		// return for wt.
		try {
			boolean sortByRefs = false;
			boolean preservePhysicalBranch = false;
			boolean showTags = false;
			StyleFactory cacheBuilder = this.rowProvider;
			final ViewType anchor = this.viewMode.getMode();
			ViewType toReload;
			// agentFull reuses the previous view type unless that was wt; for example, after
			// history it keeps history's settings.
			if (anchor == ViewType.agentFull && this.historyState.viewType != ViewType.wt) {
				toReload = this.historyState.viewType;
			} else {
				toReload = anchor;
			}

			switch (toReload) {
				// The working-tree view installs nothing here.
				case wt:
					return;
				case refs:
					sortByRefs = true;
					// Rows of refs the repo tracks get branch colors. Rows of other refs get the
					// alternate style: the head's branch color when preserveColorProp is set and a
					// head exists, else the fallback style.
					cacheBuilder = (graph, layout) -> {
						final BranchRef2 head = graph != null ? graph.getRefSource().getCurrentRef() : null;
						final GraphColorScheme cache = new GraphColorScheme(this.settings);
						final Supplier alternate = () -> {
							return head != null && StrongLineCondition.preserveColorProp.get()
									? BranchColorAssigner.resolveColor(head, cache.getConnectorColors())
									: cache.getFallbackStyle();
						};
						final BiFunction<BranchRef2, ConnectorColors, CommitList> refColor = (ref, colors) -> {
							return repo.getTracking().getRefs().contains(ref)
									? BranchColorAssigner.resolveColor(ref, colors)
									: null;
						};
						return CommitColorRenderers.create(new RefHighlightStyle(graph,
								this.cacheBuilder,
								this.settings, false, alternate, refColor), graph, false,
								this.settings);
					};
					// In the refs view the physical branch is kept only when some filtered ref is
					// a branch.
					preservePhysicalBranch = this.historyState.refFilters != null && this.historyState.refFilters.stream().anyMatch((r) -> {
						return ((BranchRef2) r).isBranch();
					});
					break;
				case history:
				case agentCompact:
				case agentFull:
					preservePhysicalBranch = true;
					showTags = this.config.getBoolean(OptionsAction.SHOW_TAGS_KEY, true);
					break;
			}

			// A state that was not refreshed resets the scroll anchors and is copied before the
			// new state is built from it.
			if (!this.historyState.refreshed) {
				this.scroller.reset();
				this.historyState = HistoryState.copy(this.historyState);
			}

			this.historyState = HistoryState.create(
					toReload, cacheBuilder,
					sortByRefs, preservePhysicalBranch, showTags,
					this.historyState);
			// Inclusion is forced only when the graph has focus and the installed graph differs in
			// current ref or head. The callback updates the banners and the tree. Any result other
			// than updated repeats those updates directly and applies the preselection.
			final InstallResult result = this.load(
					hasFocus && differs(this.commitGraph.getFilter(), m),
					(composite) -> {
						this.detailsPanel.updateState(repo);
						this.statusPanel.setRefs(RepoModel.collectRefs(repo));
						this.infoPanel.setRepoInfo(repo.getRepoInfo());
						this.treeView.setGraph(m);
						return true;
					});
			if (result != InstallResult.updated) {
				this.treeView.setGraph(m);
				this.detailsPanel.updateState(repo);
				this.statusPanel.setRefs(RepoModel.collectRefs(repo));
				this.infoPanel.setRepoInfo(repo.getRepoInfo());
				if (preselect) {
					this.select(includeCommits);
				}
			}

			// A null graph leaves the loader on its previous graph.
			if (m != null) {
				this.loader.setGraph(m);
			}

			// Once every included commit is present and the graph's node set matches, the include
			// set is cleared so that later queries stop forcing those commits.
			if (!this.commitsToInclude.isEmpty() &&
					allAvailable(m, CommitKey.idsOf(this.commitsToInclude))) {
				this.resetRevealed();
			}

			// A successful preselection completes the pending reveal.
			if (preselect) {
				this.cancelReveal();
			}
		} finally {
			this.commitGraph.setSelectedRows(Collections.emptySet());
		}
	}

	public void captureAnchor() {
		this.pendingRef = this.viewMode.getFocus();
	}

	/**
	 * Does nothing without a focus. When the seeds are unchanged nothing reloads, so the pending
	 * reveal is tried at once; otherwise setRepoState handles it after the reload.
	 */
	public void restoreAnchor() {
		final Reveal focus = this.viewMode.getFocus();
		if (focus == null) {
			return;
		}

		this.pendingRef = focus;
		if (!this.needsReload()) {
			this.revealPendingIfReady();
		}
	}

	public LinkViewState getGraphView() {
		return this.commitGraph.viewState;
	}

	public void setRowFilter(RowFilter filter) {
		this.commitGraph.setRowFilter(filter);
	}

	public void reload() {
		this.commitGraph.refresh();
	}

	public void revealCommit(@Nullable CommitId commitId) {
		this.revealCommits(Joiner.toSet(new CommitId[]{commitId}));
	}

	/**
	 * Reveals with reload on, so an active text filter is cleared first, and with animation on,
	 * which allows in-place selection.
	 */
	public void revealCommits(@NotNull Set set) {
		this.revealInternal(set, true, true);
	}

	public void resetRevealed() {
		// Commits the query no longer has to force into the graph; needsReload afterwards drops
		// them from the seeds.
		logger.debug("Resetting commits to include, was: " + this.commitsToInclude);
		this.commitsToInclude = Set.of();
	}

	public void cancelReveal() {
		if (!this.pendingReveal.isEmpty()) {
			logger.debug("Cancelling pending revelation, was: " + this.pendingReveal);
			this.pendingReveal = Set.of();
		}
	}

	/**
	 * A null set cancels, recaptures the anchor and reloads; a non-null set is stored and revealed
	 * with the anchor captured.
	 */
	public void revealPending(@Nullable Set set) {
		this.doReveal(set, true);
	}

	/**
	 * Capturing an anchor is allowed only in agentCompact; without capture any mode may reveal, as
	 * long as the anchor policy accepts the set.
	 */
	boolean canReveal(@NotNull Set set, boolean captureAnchor) {
		Cleanup.assertEdt();
		return (!captureAnchor
				|| this.viewMode.getMode() == ViewType.agentCompact)
				&& this.anchorPolicy.accepts(set, captureAnchor);
	}

	/**
	 * needsReload both stores fresh seeds and reports whether they changed. Without a reload the
	 * rows may already be present, so a captured reveal is selected at once; with a reload,
	 * setRepoState picks up pendingReveal.
	 */
	private void doReveal(@Nullable Set set, boolean captureAnchor) {
		if (set == null) {
			this.cancelReveal();
			this.captureAnchor();
			this.needsReload();
		} else {
			this.updateCompactedAnchors(set);
			this.pendingReveal = Set.copyOf(set);
			if (captureAnchor) {
				this.captureAnchor();
			}

			logger.debug("Updating anchors for reveal of " + set);
			final boolean reloading = this.needsReload();
			if (captureAnchor && !reloading) {
				this.revealPendingIfReady();
			}
		}
	}

	/**
	 * Pending keys are cleared only when every key was found and selected.
	 */
	private void revealPendingIfReady() {
		if (this.selectCommitRows(this.pendingReveal)) {
			this.cancelReveal();
		}
	}

	/**
	 * Check.check requires a ready model. A reload request with an active text filter hides the
	 * filter and disables animation, which forces the reload path below.
	 */
	private void revealInternal(@NotNull Set set, boolean reload, boolean animate) {
		logger.debug("Reveal commits: " + set + ", clearFilter: " + reload);
		Check.check(this.isReady());
		if (reload && !this.logFilter.isFilterEmpty()) {
			this.graphPane.setFilterVisible(false);
			animate = false;
		}

		final Set keys = (Set) set.stream().map((id) -> new CommitKey((CommitId) id)).collect(Collectors.toSet());
		// Select in place when everything is already loaded, otherwise reload with the commits included
		if (this.updateCompactedAnchors(keys)
				|| (!animate || this.busy || this.repoHolder.isStale()
						|| !this.logFilter.isFilterEmpty()
						|| !this.commitsToInclude.isEmpty()
						|| !this.pendingReveal.isEmpty()
						|| !allAvailable(Check.notNull(this.currentRepo).getGraph(), set)
						|| !this.selectCommitRows(keys))) {
			this.commitsToInclude = Set.copyOf(keys);
			this.doReveal(keys, animate);
		}
	}

	/**
	 * Applies in agentCompact, or in history with the compacted branch mode; the && binds tighter
	 * than the ||. Null ids are removed before the scroller sees them. A true result sends
	 * revealInternal down the reload path.
	 */
	private boolean updateCompactedAnchors(@NotNull Set set) {
		final ViewType mode = this.viewMode.getMode();
		if (mode == ViewType.agentCompact || mode == ViewType.history
				&& this.branchMode == BranchMode.compactedMyBranches) {
			final Set commitIds = CommitKey.idsOf(set);
			commitIds.remove((Object) null);
			return this.scroller.revealAll(commitIds);
		} else {
			return false;
		}
	}

	final void refreshOptions() {
		// The options panel stays shown while either the busy flag or the setBusy flag is set.
		this.debouncer.setVisible(this.busy || this.visible);
		if (this.visible) {
			this.optionsMenu.setStatusText(this.statusText);
		} else {
			this.optionsMenu.setStatusText(this.statusText);
		}
	}

	/**
	 * Prepares the column layout for the model's graph, shows the loading status and installs the
	 * graph. Tag labels are shown when the state asks for tags or sorts by refs, and hidden
	 * otherwise.
	 */
	private InstallResult load(boolean forceInclude, @Nullable ExpansionPolicy callback) {
		final RepoModel repo = Check.notNull(this.currentRepo);
		final GraphLayout2 m = repo.getGraph();
		final ColorScheme3 layout = this.historyState.columnSetup.prepare(m, ColumnLayout.DEFAULT);
		this.commitGraph.updateStatusMessage("", loadingText, m);
		// the history pane shows no blame
		// the history views show tag labels as their option says; in the refs view the ref list's filter chooses the refs
		final RefLabelFilter tags = this.historyState.showTags || this.historyState.sortByRefs ? RefLabelFilter.NONE : RefLabelFilter.NO_TAGS;
		return this.commitGraph.update(m, forceInclude, false, layout, tags, RowDecorationOptions.NONE, callback);
	}

	// Loads more history once the visible rows get close to the end of the loaded graph.
	private void maybeLoadMore(int index) {
		// Extends only in the last tenth of the rows: with 200 rows the limit is 200*9/10=180, so
		// index 179 returns and index 180 extends. It is skipped while a reveal is pending,
		// without a graph, or for keep-all or custom-root graphs.
		final int limit = this.commitGraph.getGraphComponent().getRowCount();
		final GraphLayout2 m = this.commitGraph.getFilter();
		if (!this.pendingReveal.isEmpty() ||
				m == null || m.isKeepAll() || m.hasCustomRoot()
				|| index < limit * 9 / 10) {
			return;
		}

		this.repoHolder.extendGraph();
	}

	/**
	 * Keys whose commit is not in the installed graph are skipped; the remaining rows are selected
	 * together.
	 */
	public void select(@Nullable Set set) {
		// null: RepoControls.restoreSelection's selection has no commits (e.g. a pull-request row of the branch list)
		if (set == null || set.isEmpty()) {
			return;
		}

		final GraphLayout2 m = this.commitGraph.getFilter();
		if (m == null) {
			return;
		}

		final List rows = new ArrayList();
		final Iterator iterator = set.iterator();

		while (iterator.hasNext()) {
			final CommitKey key = (CommitKey) iterator.next();
			final CommitEntry row = m.getNode(key.getId());
			if (row != null) {
				rows.add(row);
			}
		}

		this.commitGraph.selectRows(rows, true);
	}

	/**
	 * Fails if any key is missing from the graph. A key with a null id stands for the head: the
	 * head's id is selected, and collectSelections is first run with an empty set. Returns true
	 * after storing the collected selection on the graph.
	 */
	private boolean trySelect(@NotNull Set set, @Nullable GraphLayout2 m, boolean reveal) {
		if (set.isEmpty() || m == null) {
			return false;
		}

		final Set commitIds = new HashSet();
		final Iterator iterator = set.iterator();

		CommitId refs;
		while (iterator.hasNext()) {
			final CommitKey key = (CommitKey) iterator.next();
			final CommitId commitId = key.getId();
			if (m.getNode(commitId) == null) {
				return false;
			}

			commitIds.add(commitId);
		}

		final Set selection = new HashSet();
		final CommitEntry head = m.getHead();
		refs = head != null ? head.getCommitId() : null;
		if (commitIds.contains(null)) {
			if (refs == null) {
				return false;
			}

			selection.add(refs);
			this.collectSelections(Collections.emptySet(), selection, refs, reveal);
			commitIds.remove((Object) null);
		}

		selection.addAll(commitIds);
		this.collectSelections(commitIds, selection, refs, reveal);
		this.commitGraph.setSelectedRows(selection);
		return true;
	}

	/**
	 * Adds to set1 only when every id of set is among the graph's rows; it then adds every row
	 * outside set, substituting head for rows without an id. Example: set {A} over rows A, B and C
	 * adds B and C. An empty set adds all rows.
	 */
	private void collectSelections(@NotNull Set set, @NotNull Set set1,
			@Nullable CommitId head, boolean reveal) {
		final Set rows = this.commitGraph.getCommitSet();
		final Set commits = new HashSet();
		final Iterator iterator = rows.iterator();

		CommitEntry commit;
		while (iterator.hasNext()) {
			commit = (CommitEntry) iterator.next();
			final CommitId id = commit.getCommitId();
			if (set.contains(id)) {
				commits.add(id);
			}
		}

		if (!commits.containsAll(set)) {
			return;
		}

		final Iterator iterator2 = rows.iterator();

		while (iterator2.hasNext()) {
			commit = (CommitEntry) iterator2.next();
			final CommitId id = commit.getCommitId();
			if (!set.contains(id)) {
				if (id != null) {
					set1.add(id);
				} else if (head != null) {
					set1.add(head);
				}
			}
		}
	}

	/**
	 * A null query, as in agentFull or without UI state, counts as needing a reload. buildQuery
	 * has already stored the new seeds on the holder.
	 */
	final boolean needsReload() {
		final GraphSeeds current = this.repoHolder.getModel().getConfig();
		final GraphSeeds query = this.buildQuery();
		return query == null || !Objects.equals(query, current);
	}

	/**
	 * Derives the seeds from the current UI: agentFull gets none, the anchor policy is reset
	 * outside agentCompact, and the branch combo is shown only in history. It also replaces
	 * historyState and stores the seeds on the repository holder.
	 */
	@Nullable
	final GraphSeeds buildQuery() {
		Cleanup.assertEdt();
		final ViewType mode = this.viewMode.getMode();
		if (mode == ViewType.agentFull) {
			return null;
		}

		if (mode != ViewType.agentCompact) {
			this.anchorPolicy.reset();
		}

		final UiState refs = this.repoHolder.getModel().getUiState();
		if (refs == null) {
			return null;
		}

		this.branchFilter.setVisible(mode == ViewType.history);
		Set paths = null;
		boolean reveal = false;
		final TreeStateProvider filter = this.logFilter.getFilter();
		RefSelection2 selection;
		switch (mode) {
			case wt:
			case history:
				if (mode == ViewType.history
						&& this.branchMode == BranchMode.compactedMyBranches) {
					selection = RefSelection2.createForScope(RefScope.localAndMainBranchesCompacted,
							filter, this.pendingRef, this.scroller.getAnchors(),
							Mode.DEFAULT);
					reveal = true;
				} else {
					RefScope scope;
					Set anchors = null;
					if (this.branchMode == BranchMode.onlyHead) {
						scope = RefScope.head;
						reveal = true;
						anchors = this.scroller.getAnchors();
					} else {
						scope = RefScope.localAndMainBranches;
					}

					selection = RefSelection2.createForScope(scope,
							filter, this.pendingRef, anchors, Mode.DEFAULT);
				}
				break;
			case agentCompact:
				selection = this.anchorPolicy.select(filter, this.pendingRef);
				reveal = true;
				break;
			case refs:
				// The refs view selects exactly the filtered refs. A multi-ref anchor is dropped
				// when any of its refs is not among them.
				Reveal selectedRef = this.pendingRef;
				paths = (Set) this.refSource.filterRefs(refs).stream().map(
						(ref) -> ref.getRef()).collect(Collectors.toSet());
				if (this.pendingRef instanceof MultiRefSelection) {
					final MultiRefSelection refSelection = (MultiRefSelection) this.pendingRef;
					if (!paths.containsAll(refSelection.emptyRefs())) {
						selectedRef = null;
					}
				}

				selection = RefSelection2.createExplicit(paths,
						filter,	selectedRef);
				break;
			case stashes:
				selection = RefSelection2.createForScope(RefScope.headWithStashes,
						filter,	this.pendingRef, null, Mode.DEFAULT);
				reveal = true;
				break;
			case reflog:
				selection = RefSelection2.createForScope(RefScope.head,
						filter,	this.pendingRef, null, Mode.DEFAULT);
				reveal = true;
				break;
			// Any view type without a case here is rejected.
			default:
				throw new BootstrapException();
		}

		this.historyState = HistoryState.create(mode, paths, reveal, this.historyState);
		// Only agentCompact without a text filter carries a scroll offset; other queries use 0.
		final int offset = mode == ViewType.agentCompact && filter == null ?
				this.getScrollOffset() : 0;
		final GraphSeeds query = new GraphSeeds(selection, CommitKey.idsOf(this.commitsToInclude),
				!this.commitsToInclude.isEmpty(), offset);
		this.repoHolder.setGraphSeeds(query);
		return query;
	}

	private int getScrollOffset() {
		final RepositoryContext context = this.commitGraph.getGraphComponent();
		final Control control = context.getControl();
		// A hidden control, or one shorter than a single row, counts as offset 0 before the anchor
		// policy adjusts it.
		final int originalOffset = control.isVisible()
				&& control.getSize().y >= context.getRowHeight() ? context.getOffset() : 0;
		return this.anchorPolicy.computeOffset(originalOffset);
	}

	/**
	 * All or nothing: one key not found in the graph context returns false and selects nothing.
	 * The log lists at most ten keys.
	 */
	private boolean selectCommitRows(@NotNull Set set) {
		if (set.isEmpty()) {
			return false;
		}

		final List rows = new ArrayList();
		final Iterator iterator = set.iterator();

		while (iterator.hasNext()) {
			final CommitKey key = (CommitKey) iterator.next();
			final CommitEntry row = this.commitGraph.findCommit(key.getId());
			if (row == null) {
				return false;
			}

			rows.add(row);
		}

		logger.debug("Select commit(s): " + set.stream().limit(10L).map((e) ->
				e.toString()).collect(Collectors.joining(", ")));
		this.commitGraph.selectRows(rows, true);
		return true;
	}

	/**
	 * Both the executor and the filter group check a working tree through
	 * CleanCheckSupport.checkClean.
	 */
	private FilterGroup createFilterGroup(StateProvider stateProvider, AppContext app) {
		final CommandTask batchFilterCreator = new CommandTask(
				null, TaskKind.SYNC, app.getExecutorService(), RefRules.STANDARD, app);
		final ItemExecutor executor = new ItemExecutor(
				this.commitGraph.getControl(), app, (s, scope) -> CleanCheckSupport.checkClean(s, scope));
		return new FilterGroupImpl(this, app, batchFilterCreator, executor, false,
				(s, scope) -> CleanCheckSupport.checkClean(s, scope), stateProvider);
	}

	/**
	 * False without a graph, or for custom-root or unlaid-out graphs; otherwise every id needs a
	 * node and the graph must report a matching node set.
	 */
	private static boolean allAvailable(@Nullable GraphLayout2 m, @NotNull Set cs) {
		if (m != null && !m.hasCustomRoot() && m.hasLayout()) {
			return cs.stream().allMatch((id) -> {
				return m.getNode((CommitId) id) != null;
			}) && m.matchesNodeSet(cs);
		} else {
			return false;
		}
	}

	/**
	 * Two graphs count as different when either is missing, their current refs differ, or their
	 * head keys differ.
	 */
	private static boolean differs(@Nullable GraphLayout2 m, @Nullable GraphLayout2 m1) {
		if (m == null || m1 == null) {
			return true;
		}

		if (!m.getRefSource().getCurrentRef().equals(m1.getRefSource().getCurrentRef())) {
			return true;
		}

		final CommitEntry head = m.getHead();
		final CommitEntry headBaseline = m1.getHead();
		if (!Objects.equals(CommitEntry.keyOf(head), CommitEntry.keyOf(headBaseline))) {
			return true;
		}

		return false;
	}

	/**
	 * The action that shows the selected commits in the agent pane; the graph offers it in its menu and runs it on its key.
	 */
	public void setRevealHandler(@NotNull Action2 action) {
		this.revealAction = action;
		this.commitGraph.addAction(action);
	}

	/**
	 * Unlike setRevealHandler, this does not change the action that CommitMenu offers.
	 */
	public void addAction(@NotNull Action2 action) {
		this.commitGraph.addAction(action);
	}

	/**
	 * Runs the listener whenever the graph's selected rows change.
	 */
	public void addRefreshListener(@NotNull Runnable listener) {
		this.commitGraph.addRowSelectionListener(listener::run);
	}

	/**
	 * Takes the mode selection's focus as the anchor the next graph query keeps in view.
	 */
	public void applySelection() {
		this.captureAnchor();
	}

	/**
	 * Nothing happens before the first model is installed.
	 */
	public void updateDetails() {
		if (this.currentRepo != null) {
			this.detailsPanel.updateState(this.currentRepo);
		}
	}

	/**
	 * Copies the selection at call time, so the returned view does not follow later selection
	 * changes; focused rows hold the focused node alone, or nothing.
	 */
	@NotNull
	public HistoryUi getState() {
		final RepositoryContext table = this.commitGraph.getGraphComponent();
		final List<CommitEntry> selected = new ArrayList<>((List<CommitEntry>) table.getSelectedRows());
		final CommitEntry focused = (CommitEntry) table.getSelectedNode();
		final BranchSnapshot branch = this.selectionListener.branch;
		final RepoModel model = this.currentRepo;
		return new HistoryUi() {
			@Override
			public CommitEntry getSelectedCommit() {
				return focused;
			}

			@Override
			public List<CommitEntry> getSelectedRows() {
				return selected;
			}

			@Override
			public List<CommitEntry> getFocusedRows() {
				return focused != null ? List.of(focused) : List.of();
			}

			@Override
			public BranchSnapshot getBranch() {
				return branch;
			}

			@Override
			public RepoModel getModel() {
				return model;
			}
		};
	}

	/**
	 * The state of the scope's workflow as the graph shows it; a scope without a workflow counts as not running.
	 */
	@NotNull
	public WorkflowState getWorkflowState(@NotNull WorkflowScope scope) {
		final WorkflowEntry entry = this.getCommitRow(scope).entryFor(scope);
		return entry != null ? entry.getState() : WorkflowState.STALE;
	}

	/**
	 * Drops both the pending reveal and the forced commits; the next query no longer includes
	 * them.
	 */
	public void clearReveal() {
		this.cancelReveal();
		this.resetRevealed();
	}

	public void clearSelection() {
		this.commitGraph.getGraphComponent().setSelection(false, List.of());
		// a ref selected elsewhere (the branch or refs pane) replaces the label clicked before
		this.selectionListener.branch = null;
	}

	/**
	 * Ignored until a graph is loaded, which keeps revealInternal's readiness check from failing.
	 */
	public void reveal(@NotNull CommitId commitId) {
		if (this.isReady()) {
			this.revealCommit(commitId);
		}
	}
}
