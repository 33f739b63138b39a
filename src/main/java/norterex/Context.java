/*
 * Keeps the state behind one commit-graph table: it builds the table, installs rows from a
 * GraphLayout2, and tracks selection, workflow markers, hover and the empty-table message.
 * createGraph must run before almost every instance method, because graphComponent, keyHandler,
 * hoverFilter and extraRowProvider are only assigned while the table is created. update compares
 * the layout, ref filter and decoration options it receives by identity against the last ones. It
 * then either only redraws or reinstalls rows, recomputes markers and refreshes highlight state.
 * The static helpers build commit titles, and every null check ends in throwNullArgument.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as an EdtExecutor whose disposed state is that of the table control, so it is bound to the
 * lifetime of the table made in createGraph.
 */
public final class Context implements EdtExecutor {

	public static final BooleanProp BRANCH_CLASSIC_PROP = new BranchClassicProperty();
	static final StatisticsKey LOG_GRAPH_TABLE_KEY = StatisticsKeys.create("norterex.statistics.loggraphtable");
	static final PropDescBase MARKER_SORT_PROP = new MarkerSortProperty();
	/**
	 * Read once when the class is loaded, so later changes to the feature value are not seen by
	 * this class.
	 */
	static final boolean ENABLE_BLAME_FLAG = new BlameFeature().getValue();
	static final BooleanProp ROW_HIGHLIGHT_PROP = new RowHighlightProperty();
	private static final BooleanProp DIMMING_PROP = new DimmingProperty();
	private static final BooleanProp BRANCH_HIGHLIGHT_PROP = new BranchHighlightProperty();
	private static final PropDescBase LINK_LENGTH_PROP = new LinkLengthProperty();
	private static final BooleanProp DEBUG_PROP = new DebugProperty();
	static final BooleanProp HEAD_BOLD_PROP = new LogGraphHeadCommitBoldProp();
	static final StringProperty SUBTREE_ICON_PLACEMENT_PROP = new LogGraphSubtreeIconPlacementProp();
	static final StringProperty NOTES_ICON_PLACEMENT_PROP = new LogGraphNotesIconPlacementProp();
	static final BooleanProp LEGEND_PROP = new LegendProperty();
	/**
	 * Observers are called in registration order, and nothing here removes them.
	 */
	private final List rowSelectionListeners = new ArrayList<>();
	private final List hoverListeners = new ArrayList<>();
	final boolean embedded;
	final DateFormatProvider dateFormatProvider;
	final ViewSettings logSettings;
	final LayoutStrategy layoutStrategy;
	private final boolean showRowNumbers;
	private final LogColumnConfig columnConfig;
	private final GraphRefColors refColors;
	@NotNull
	final RefDrawerFactory graphModel;
	final boolean compactRows;
	@Nullable
	private final ExtraRowSource optionalProvider;
	@NotNull
	final StateIconFactory stateIconFactory = new StateIconFactory();
	private final RevealCallback revealer;
	final LinkViewState viewState;
	/**
	 * Null until createGraph runs; most instance methods dereference it without a check.
	 */
	RepositoryContext graphComponent;
	/**
	 * Starts as the layout that the StyleFactory prepares in the constructor, and update replaces
	 * it with each differing layout it receives.
	 */
	ColorScheme3 preparedState;
	boolean blameEnabled;
	@Nullable
	private RefLabelFilter lastPreparedMarkers;
	@Nullable
	private RowDecorationOptions lastFilterState;
	@Nullable
	private RowFilter rowFilter;
	/** The tasks waiting for a loaded graph (runWhenReady). */
	private final List<GraphTask> readyTasks = new ArrayList<>();
	@Nullable
	GraphLayout2 currentFilter;
	@NotNull
	WorkflowBatch selectedMarkers = WorkflowBatch.EMPTY;
	/**
	 * Version of currentFilter when its rows were installed, or 0 when there was no snapshot;
	 * isFilterCurrent compares against it.
	 */
	private int filterRevision;
	KeyHandler keyHandler;
	HoverFilter hoverFilter;
	@Nullable
	private ExtraRowProvider extraRowProvider;
	/**
	 * Written by updateHighlights on each row install: true when at least one installed row
	 * carries qualifying metadata.
	 */
	boolean selectionChanged;
	boolean dragEnabled;
	/** The drop group for refs dragged onto the rows (HistoryPanel's createFilterGroup); RowSelectionAdapter asks it first. */
	@Nullable
	FilterGroup filterGroup;
	/** True while commits are dragged out of this table (set by the drag hint, the table's drag listener). */
	boolean dragActive;
	/** Tells the table's drag source about drags, so the cell renderer paints the hint on the dragged commit. */
	@NotNull
	final DragHint dragHint = new DragHint(this);
	/** True while the rows report the changes composite rows stand for (their members); the graph's rows are single commits here. */
	boolean showChanges;
	Set selectedRows = Collections.emptySet();
	/**
	 * Ids of the rows selected when a pending phase began; filled and emptied only by
	 * selectionFromPending.
	 */
	private Set pendingLinkRows = Collections.emptySet();
	/**
	 * Read lazily by the supplier that setStatusMessage gives to the table, so assigning it
	 * changes the empty-table text on the next paint.
	 */
	private String statusMessage = "";

	@NotNull
	public static SelectionKeys selectionKeys(@NotNull Context context) {
		if (context == null) {
			throwNullArgument(0);
		}

		Set keys = new LinkedHashSet<>();
		for (CommitEntry entry : (Set<CommitEntry>)context.getCommitSet()) {
			keys.add((CommitId)entry.getNodeKey());
		}

		return new SelectionKeys(keys);
	}

	/**
	 * The change flag is true when there were no previous keys or the key sets differ; for
	 * example, previous {a, b} against current {b, a} as sets is unchanged, while {a} against {a,
	 * c} is a change.
	 */
	public static ChangeBatch diffSelection(@Nullable SelectionKeys previousKeys, LogPanel logPanel) {
		SelectionKeys currentKeys = selectionKeys(logPanel.getViewModel());
		return new ChangeBatch(previousKeys == null || !Objects.equals(previousKeys.keys, currentKeys.keys), currentKeys);
	}

	/**
	 * Returns ref-group labels first, then the entry's own ref items that pass the filter, plus
	 * any ref that an accepted ref tracks. Refs already covered by the group are left out, so a
	 * ref is never listed both as a group label and as an item.
	 */
	public static List buildRowItems(@NotNull CommitEntry entry, @NotNull RefLabelFilter refFilter, @NotNull GraphLayout2 snapshot, boolean showAll) {
		if (entry == null) {
			throwNullArgument(1);
		}
		if (refFilter == null) {
			throwNullArgument(2);
		}
		if (snapshot == null) {
			throwNullArgument(3);
		}

		RefGroup refGroup = RefGroup.forCommit(entry, snapshot);
		List items = new ArrayList<>();
		List refItems = refItemsOf(entry, snapshot);
		List visibleRefItems;
		if (refGroup != null) {
			// The true argument is passed through to RefLabels.create unchanged; only its labels
			// list is used here.
			items.addAll((Collection)RefLabels.create(entry.getCommitId(), refGroup, snapshot.getRefSource().getRefRelations(), true).labels);
			List groupRefs = refGroup.getDistinctRefs();
			visibleRefItems = new ArrayList<>();

			for (RefItem refItem : (List<RefItem>)refItems) {
				if (!groupRefs.contains(refItem.getRef())) {
					visibleRefItems.add(refItem);
				}
			}
		} else {
			visibleRefItems = refItems;
		}

		List acceptedItems = new ArrayList<>();
		Set trackingRefs = new HashSet<>();

		// First pass: keeps the accepted refs in their original order and records what each
		// accepted ref tracks.
		for (RefItem refItem : (List<RefItem>)visibleRefItems) {
			if (refFilter.accepts(refItem, snapshot, showAll)) {
				acceptedItems.add(refItem);
				BranchRef2 trackingRef = refItem.getTrackingRef();
				if (trackingRef != null) {
					trackingRefs.add(trackingRef);
				}
			}
		}

		// refs tracked by an accepted ref are shown as well
		for (RefItem refItem : (List<RefItem>)visibleRefItems) {
			// Example: a local branch is accepted and tracks a remote branch that the filter
			// rejects; this pass still adds the remote one. The contains check stops an already
			// accepted ref from being added twice.
			if (trackingRefs.contains(refItem.getRef()) && !acceptedItems.contains(refItem)) {
				acceptedItems.add(refItem);
			}
		}

		// Only the ref items go through RefItemSorter; the group labels added earlier stay in
		// front in the order RefLabels gave them.
		items.addAll(RefItemSorter.sort(acceptedItems));
		return items;
	}

	/**
	 * Appends the commit summary in the style for styleKey, and adds an ellipsis marker when the
	 * full message has more text. A null commit appends nothing.
	 */
	public static void appendBranchTitle(@Nullable Commit2 commit, @NotNull StyleKey styleKey, @NotNull StyleCache styleCache, @NotNull RichTextSink richTextSink) {
		if (styleKey == null) {
			throwNullArgument(4);
		}
		if (styleCache == null) {
			throwNullArgument(5);
		}
		if (richTextSink == null) {
			throwNullArgument(6);
		}

		if (commit == null) {
			return;
		}
		String summary = commit.getSummary();
		boolean truncated = hasMoreThanSummary(commit);
		appendText(summary, truncated, styleKey, styleCache, richTextSink);
	}

	/**
	 * Writes the full message, cut to LINK_LENGTH_PROP characters. Unless always is true, this
	 * happens only when the message has more than its summary. Example: with a limit of 10 and a
	 * 14-character message, the first 10 characters are written followed by the ellipsis. A limit
	 * of 0 writes nothing, and a null styleKey falls back to TextStyles.NONE.
	 */
	public static void appendTruncatedTitle(@Nullable Commit2 commit, @Nullable StyleKey styleKey, @NotNull StyleCache styleCache, boolean always, @NotNull DataWriter dataWriter) {
		if (styleCache == null) {
			throwNullArgument(7);
		}
		if (dataWriter == null) {
			throwNullArgument(8);
		}

		if (commit == null) {
			return;
		}
		if (!always && !hasMoreThanSummary(commit)) {
			return;
		}
		String message = commit.getMessage();
		int maxLength = LINK_LENGTH_PROP.getValue();
		if (maxLength == 0) {
			return;
		}
		if (message.length() > maxLength) {
			String truncatedMessage = message.substring(0, maxLength) + DisplayHelper.ELLIPSIS;
			StyleCache.append(truncatedMessage, styleKey != null ? styleCache.getStyle(styleKey) : TextStyles.NONE, dataWriter);
		} else {
			StyleCache.append(message, styleKey != null ? styleCache.getStyle(styleKey) : TextStyles.NONE, dataWriter);
		}
	}

	/**
	 * Only columnConfig, optionalProvider and viewState may be null. The initial layout is
	 * prepared here from a null source and the default column layout, so getPreparedState has a
	 * value before the first update.
	 */
	public Context(
		boolean embedded,
		@NotNull DateFormatProvider dateFormats,
		@NotNull ViewSettings settings,
		@NotNull GraphRefColors refColors,
		@NotNull StyleFactory layoutProvider,
		@NotNull LayoutStrategy layoutStrategy,
		@NotNull RefDrawerFactory graphModel,
		boolean compactRows,
		boolean showRowNumbers,
		LogColumnConfig columnConfig,
		@Nullable ExtraRowSource optionalProvider,
		@NotNull RevealCallback revealer,
		@Nullable LinkViewState viewState
	) {
		if (dateFormats == null) {
			throwNullArgument(9);
		}
		if (settings == null) {
			throwNullArgument(10);
		}
		if (refColors == null) {
			throwNullArgument(11);
		}
		if (layoutProvider == null) {
			throwNullArgument(12);
		}
		if (layoutStrategy == null) {
			throwNullArgument(13);
		}
		if (graphModel == null) {
			throwNullArgument(14);
		}
		if (revealer == null) {
			throwNullArgument(15);
		}

		// Done before the field assignments, and depends only on the layoutProvider argument.
		this.preparedState = layoutProvider.prepare(null, ColumnLayout.DEFAULT);
		this.compactRows = compactRows;
		this.embedded = embedded;
		this.dateFormatProvider = dateFormats;
		this.logSettings = settings;
		this.layoutStrategy = layoutStrategy;
		this.showRowNumbers = showRowNumbers;
		this.columnConfig = columnConfig;
		this.refColors = refColors;
		this.graphModel = graphModel;
		this.optionalProvider = optionalProvider;
		this.revealer = revealer;
		this.viewState = viewState;
	}

	/**
	 * Requires createGraph to have run, since graphComponent is dereferenced directly.
	 */
	@Override
	public boolean isDisposed() {
		return graphComponent.isDisposed();
	}

	@Nullable
	public GraphLayout2 getFilter() {
		return currentFilter;
	}

	public List getCommits() {
		return graphComponent.getRows();
	}

	/**
	 * Despite its name, returns the table's selected rows, which selectionKeys and
	 * getSortedCommits both build on.
	 */
	public Set getCommitSet() {
		return new LinkedHashSet<>(graphComponent.getSelectedRows());
	}

	@Nullable
	public CommitEntry getSelectedRow() {
		return (CommitEntry)graphComponent.getSelectedNode();
	}

	/**
	 * Orders the selected rows by ascending getIdInt, independent of the order they were selected
	 * or shown in.
	 */
	public List getSortedCommits() {
		return Joiner.sorted(getCommitSet(), Comparator.comparingInt(CommitEntry::getIdInt));
	}

	public void selectRows(List rows, boolean reveal) {
		graphComponent.setSelection(reveal, rows);
	}

	/**
	 * Only stores the set (commit ids) in the field; the next update that installs rows selects the
	 * rows of those commits.
	 */
	public void setSelectedRows(@NotNull Set set) {
		if (set == null) {
			throwNullArgument(16);
		}

		selectedRows = set;
	}

	@NotNull
	public ColorScheme3 getPreparedState() {
		ColorScheme3 layout = preparedState;
		if (layout == null) {
			throwNullArgument(17);
		}

		return layout;
	}

	/**
	 * Stops the periodic refresh first, skipping this when the control is already disposed. It
	 * then clears the handlers and table, drops the snapshot and markers, and forgets the cached
	 * filter and decoration objects, so the next update has to rebuild its painters.
	 */
	public void reset() {
		Control control = graphComponent.getControl();
		if (!control.isDisposed()) {
			RefreshScheduler.setRefresh(control, this::updateGraph, false);
		}

		keyHandler.reset();
		graphComponent.clear();
		hoverFilter.clear();
		currentFilter = null;
		selectedMarkers = WorkflowBatch.EMPTY;
		stateIconFactory.updateStates(WorkflowBatch.EMPTY, false);
		lastPreparedMarkers = null;
		lastFilterState = null;
	}

	public RepositoryContext getGraphComponent() {
		return graphComponent;
	}

	/**
	 * Stores the batch, then sorts its active entries by type. An active entry of type "agent"
	 * turns periodic redraws on; any other active entry is passed to the state icons. Example: one
	 * active agent entry and one inactive other entry give refresh on and hasOtherActive false.
	 */
	private void updateSelectedMarkers(@NotNull WorkflowBatch markers) {
		if (markers == null) {
			throwNullArgument(19);
		}

		selectedMarkers = markers;
		boolean hasOtherActive = false;
		boolean hasAgentActive = false;

		for (WorkflowEntry workflowEntry : markers.getEntries()) {
			if (workflowEntry.getState().isActive()) {
				if ("agent".equals(workflowEntry.getName())) {
					hasAgentActive = true;
				} else {
					hasOtherActive = true;
				}
			}
		}

		RefreshScheduler.setRefresh(graphComponent.getControl(), this::updateGraph, hasAgentActive);
		stateIconFactory.updateStates(markers, hasOtherActive);
	}

	@NotNull
	public WorkflowBatch markersFor(@NotNull WorkflowScope worktreeandscope) {
		if (worktreeandscope == null) {
			throwNullArgument(20);
		}

		return computeMarkers((Collection)List.of(worktreeandscope));
	}

	/**
	 * Recomputes markers from every installed row and then redraws, without touching the rows
	 * themselves.
	 */
	public void refresh() {
		if (isDisposed()) {
			return;
		}

		updateSelectedMarkers(computeMarkers(graphComponent.getRows()));
		updateGraph();
	}

	/**
	 * Returns unchanged when the table is disposed or the snapshot is current; in that case it
	 * redraws only if blame, layout or painters changed. Otherwise it installs the snapshot's rows
	 * and returns updated or installed as setRows reports. Blame, layout and painter changes are
	 * applied before the snapshot check, so they take effect either way.
	 */
	public InstallResult update(
		@Nullable GraphLayout2 filter,
		boolean forceReset,
		boolean blame,
		@NotNull ColorScheme3 layout,
		@NotNull RefLabelFilter refFilter,
		@NotNull RowDecorationOptions decorationOptions,
		@Nullable ExpansionPolicy expandPolicy
	) {
		if (layout == null) {
			throwNullArgument(21);
		}
		if (refFilter == null) {
			throwNullArgument(22);
		}
		if (decorationOptions == null) {
			throwNullArgument(23);
		}

		if (isDisposed()) {
			return InstallResult.unchanged;
		}

		boolean changed = false;
		if (blame != blameEnabled) {
			blameEnabled = blame;
			changed = true;
		}

		boolean filterCurrent = isFilterCurrent(filter);
		if (layout != preparedState) {
			preparedState = layout;
			changed = true;
		}

		// Painters are rebuilt only when the filter or options object differs by identity; an
		// equal but new object still causes a rebuild.
		if (refFilter != lastPreparedMarkers || decorationOptions != lastFilterState) {
			RefLabelPainter refLabelPainter = new RefLabelPainter(this, refFilter, decorationOptions);
			RowBackgroundPainter rowBackgroundPainter = new RowBackgroundPainter(this);
			hoverFilter.setPainters(refLabelPainter, rowBackgroundPainter, graphComponent.getDisplay());
			lastPreparedMarkers = refFilter;
			lastFilterState = decorationOptions;
			changed = true;
		}

		if (filterCurrent) {
			if (changed) {
				graphComponent.setStyle(preparedState, hoverFilter.getRefLabelPainter());
			}

			return InstallResult.unchanged;
		}

		// A flip of hasCustomRoot between the old and new snapshot forces the table to reset its
		// rows, as forceReset does.
		boolean rootChanged = filter != null && currentFilter != null && currentFilter.hasCustomRoot() != filter.hasCustomRoot();
		// currentFilter must be set before computeMarkers runs below, because computeMarkers reads
		// the snapshot from this field.
		currentFilter = filter;
		filterRevision = filter != null ? filter.getVersion() : 0;
		List rows = filter != null ? filter.getSortedNodes() : Collections.emptyList();
		updateSelectedMarkers(computeMarkers(rows));
		updateHighlights(rows);
		graphComponent.setStyle(preparedState, hoverFilter.getRefLabelPainter());
		boolean updated = graphComponent.setRows(rows, rootChanged || forceReset);
		if (!selectedRows.isEmpty()) {
			List selected = new ArrayList<>();
			for (CommitEntry entry : (List<CommitEntry>)rows) {
				if (selectedRows.contains(entry.getNodeKey())) {
					selected.add(entry);
				}
			}
			selectedRows = Collections.emptySet();
			if (!selected.isEmpty()) {
				graphComponent.setSelection(true, selected);
			}
		}
		// A null snapshot counts as complete, so an empty table is not shown as partially loaded.
		graphComponent.setComplete(filter == null || filter.isIncludeAll());
		// The follow-up for the new rows (filter panels, details) is done by the callback when it
		// reports so; the caller then need not repeat it.
		if (expandPolicy != null && expandPolicy.rowsInstalled(graphComponent)) {
			updated = true;
		}
		if (filter != null && !readyTasks.isEmpty()) {
			List<GraphTask> tasks = new ArrayList<>(readyTasks);
			readyTasks.clear();
			for (GraphTask task : tasks) {
				task.run(CancelToken.NONE);
			}
		}
		return updated ? InstallResult.updated : InstallResult.installed;
	}

	/**
	 * The update of callers that filter no ref labels: every ref of a row is shown.
	 */
	public InstallResult update(@Nullable GraphLayout2 filter, boolean forceReset, boolean blame, @NotNull ColorScheme3 layout, @Nullable ExpansionPolicy expandPolicy) {
		return update(filter, forceReset, blame, layout, RefLabelFilter.NONE, RowDecorationOptions.NONE, expandPolicy);
	}

	/**
	 * Runs the task now when the table shows a loaded graph, else once the next update has installed one (in the order
	 * the tasks came).
	 */
	public void runWhenReady(@NotNull GraphTask task) {
		if (currentFilter != null) {
			task.run(CancelToken.NONE);
		} else {
			readyTasks.add(task);
		}
	}

	@Nullable
	public CommitEntry findCommit(@Nullable CommitId commitId) {
		for (CommitEntry entry : (List<CommitEntry>)getCommits()) {
			if (Objects.equals(entry.getNodeKey(), commitId)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * If the row is installed, it is selected and revealed, with the anchor row kept in the
	 * selection when keepAnchor is set and an anchor exists. Otherwise the revealer is asked to
	 * bring the commit in by id; a row with a null id is then ignored.
	 */
	public void revealCommit(@NotNull CommitEntry entry, boolean keepAnchor, RevealMode revealMode) {
		if (entry == null) {
			throwNullArgument(24);
		}

		if (graphComponent.getRows().contains(entry)) {
			List rows = new ArrayList<>();
			rows.add(entry);
			if (keepAnchor) {
				CommitEntry anchor = (CommitEntry)graphComponent.getAnchorRow();
				if (anchor != null) {
					rows.add(anchor);
				}
			}

			graphComponent.setSelection(true, rows);
		} else {
			CommitId commitId = (CommitId)entry.getNodeKey();
			if (commitId != null) {
				revealer.reveal(commitId);
			}
		}
	}

	public void refreshGraph() {
		graphComponent.refresh();
	}

	public void addRowSelectionListener(RowSelectionObserver observer) {
		rowSelectionListeners.add(observer);
	}

	public void addHoverListener(HoverListener hoverListener) {
		hoverListeners.add(hoverListener);
	}

	public RepositoryContext createGraph(Composite composite) {
		// createTable must come first: it assigns keyHandler, hoverFilter and extraRowProvider,
		// which installHoverListener and later calls rely on.
		graphComponent = createTable(composite);
		stateIconFactory.startAnimationUntilDisposed(graphComponent.getControl(), this::updateGraph);
		graphComponent.setShowRowNumbers(showRowNumbers);
		graphComponent.addSelectionListener(() -> notifyRowSelectionChanged());
		graphComponent.setAccessibleInfo("commit graph", (Function<CommitEntry, String>)row -> row.getTitle());
		installHoverListener();
		return graphComponent;
	}

	/** Creates the graph in the panel (HistoryPanel's toolbar panel). */
	public void addPanel(@NotNull Composite panel) {
		createGraph(panel);
	}

	public void redraw() {
		graphComponent.refreshLayout();
	}

	/**
	 * The disposed check lets this run safely from the scheduled refreshes and async callbacks
	 * that may fire after the table is gone.
	 */
	public void updateGraph() {
		if (!graphComponent.isDisposed()) {
			graphComponent.redraw();
		}
	}

	/**
	 * The callback ignores empty rows, clicks that land on a workflow scope, and rows whose marker
	 * is virtual. In the remaining cases it reports the clicked commit.
	 */
	public void addDoubleClickHandler(DoubleClickHandler listener, boolean defaultAction) {
		graphComponent.setDoubleClickCallback((item, x, y) -> {
			CommitEntry entry = (CommitEntry)item;
			if (entry == null) {
				return;
			}

			if (findCommitAt(new Point(x, y), entry) != null) {
				return;
			}

			if (entry.getCommitKey() == null) {
				return;
			}

			BranchSnapshot snapshot = findBranchSnapshot(new Point(x, y), entry);
			BranchRef2 ref = snapshot != null ? snapshot.getRef() : null;
			BranchStatus branchStatus = entry.getAccess();
			// The branch snapshot is passed only when the click hit a branch label; otherwise null
			// is passed.
			listener.notifyDoubleClick((CommitId)entry.getNodeKey(), ref == null ? null : snapshot, branchStatus, entry.getExtra());
		});
		if (defaultAction) {
			graphComponent.setDefaultAction(new DoubleClickAction(this, listener));
		}
	}

	@NotNull
	public LinkContextMenu createLinkMenu(@NotNull ChangeSet changeset) {
		if (changeset == null) {
			throwNullArgument(25);
		}

		LabelStyle labelStyle = new LabelStyle();
		FilteredPropertyStore filteredPropertyStore = new FilteredPropertyStore(this, labelStyle);
		LinkContextMenu linkContextMenu = LinkContextMenu.create(graphComponent, filteredPropertyStore, changeset, new SelectionHandler2(this), keyHandler);
		if (linkContextMenu == null) {
			throwNullArgument(26);
		}

		return linkContextMenu;
	}

	@NotNull
	public TreeExpansionModel createTreeExpansionModel(@NotNull ChangeSet changeset, @NotNull Runnable runnable, @NotNull ExpansionListener expansionListener) {
		if (changeset == null) {
			throwNullArgument(27);
		}
		if (runnable == null) {
			throwNullArgument(28);
		}
		if (expansionListener == null) {
			throwNullArgument(29);
		}

		// The derived change set and the callbacks are passed to TreeExpansionModel.create, and a
		// null result throws IllegalStateException.
		TreeExpansionModel treeExpansionModel = TreeExpansionModel.create(this, changeset.track(21, 100, "graphLinkHandling"), runnable, expansionListener);
		if (treeExpansionModel == null) {
			throwNullArgument(30);
		}

		return treeExpansionModel;
	}

	public void setStatusMessage(@NotNull String message) {
		if (message == null) {
			throwNullArgument(31);
		}

		statusMessage = message;
		// The supplier reads the field on every call, so later changes made by updateStatusMessage
		// need no new supplier.
		graphComponent.setEmptyText((Supplier<String>)(() -> statusMessage));
	}

	/**
	 * Precedence: no snapshot gives defaultMessage, a custom root gives the no-match text, and an
	 * empty snapshot is split by whether the repository is empty; any other case shows the
	 * refSource text. The table redraws only when the chosen text differs from the current one.
	 */
	public void updateStatusMessage(@NotNull String defaultMessage, @NotNull String refSource, @Nullable GraphLayout2 filter) {
		if (defaultMessage == null) {
			throwNullArgument(32);
		}
		if (refSource == null) {
			throwNullArgument(33);
		}

		String message;
		if (filter == null) {
			message = defaultMessage;
		} else if (filter.hasCustomRoot()) {
			message = "No commit matches the filter.";
		} else if (filter.getSortedNodes().isEmpty()) {
			if (filter.getRefSource().getCommits().isEmpty()) {
				message = "The repository is empty.";
			} else {
				message = "No graph roots selected.";
			}
		} else {
			message = refSource;
		}

		if (message.equals(statusMessage)) {
			return;
		}
		statusMessage = message;
		updateGraph();
	}

	public Control getControl() {
		return graphComponent.getControl();
	}

	public void addAction(Action2 action2) {
		graphComponent.addAction(action2);
	}

	public void setClickHandler(@NotNull Consumer consumer) {
		if (consumer == null) {
			throwNullArgument(34);
		}

		// Only a single press of button 1 with no modifier keys is handled, and only when it lands
		// on a workflow scope inside a row.
		graphComponent.addListener(SWT.MouseUp, event -> {
			if (event.button != 1 || event.count > 1 || (event.stateMask & SWT.MODIFIER_MASK) != 0) {
				return;
			}

			GraphHit hit = graphComponent.getHit(event.x, event.y);
			if (hit == null || hit.row == null) {
				return;
			}

			WorkflowScope workflowScope = findCommitAt(new Point(event.x, event.y), (CommitEntry)hit.row);
			if (workflowScope != null) {
				// The consumer runs later on the UI thread and is skipped if the table was
				// disposed in the meantime.
				Cleanup.asyncExec(() -> {
					if (!graphComponent.isDisposed()) {
						consumer.accept(workflowScope);
					}
				}, graphComponent.getDisplay());
			}
		});
	}

	public void installDragAndDrop(@NotNull RowSelectionListener rowSelectionListener) {
		if (rowSelectionListener == null) {
			throwNullArgument(35);
		}

		dragEnabled = true;
		// The supplier reads preparedState on each call, so a drag always uses the layout
		// installed by the latest update.
		TreeDragSource.install(graphComponent, 2, new RowDraggables(), dragHint, () -> preparedState);
		TreeDropTarget.install(graphComponent, new RowSelectionAdapter(this, rowSelectionListener));
	}

	@Nullable
	public BranchSnapshot findBranchSnapshot(Point point, CommitEntry entry) {
		for (AbstractImageProvider provider : (List<AbstractImageProvider>)entry.getNode().itemsAt(point.x)) {
			if (provider.getOwner() instanceof BranchChangeInfo refItem) {
				if (!refItem.getRef().isBranch()) {
					return null;
				}

				return BranchSnapshot.create(refItem.getRef(), currentFilter != null ? currentFilter.getRefSource().getRefRelations().getRelatedRef(refItem.getRef()) : null, false, null, null);
			}
		}

		return null;
	}

	@Nullable
	public WorkflowScope findCommitAt(Point point, CommitEntry entry) {
		for (AbstractImageProvider provider : (List<AbstractImageProvider>)entry.getNode().itemsAt(point.x)) {
			if (provider.getOwner() instanceof WorkflowScope workflowScope) {
				return workflowScope;
			}
		}

		return null;
	}

	public boolean containsMarker(@NotNull WorkflowScope worktreeandscope) {
		if (worktreeandscope == null) {
			throwNullArgument(36);
		}

		// Membership is checked against the batch stored by the last updateSelectedMarkers.
		return selectedMarkers.contains(worktreeandscope);
	}

	private void installHoverListener() {
		NodeEventFilter.install(graphComponent, new HashSet<>(Arrays.asList(new GraphRowItem[]{hoverFilter, extraRowProvider})), (Consumer<RowInfo>)target -> {
			// The non-short-circuit | makes sure both the hover filter and all listeners see the
			// new target; a redraw happens if any of them reports a change.
			if (hoverFilter.setHover(target) | notifyHoverChanged(target)) {
				updateGraph();
			}
		});
	}

	/**
	 * Current means the same snapshot object with a version no newer than the one installed.
	 * Example: the same snapshot at version 5 against filterRevision 4 is not current, so its rows
	 * get reinstalled.
	 */
	private boolean isFilterCurrent(@Nullable GraphLayout2 filter) {
		int version = filter != null ? filter.getVersion() : 0;
		return currentFilter == filter && filterRevision >= version;
	}

	@NotNull
	private WorkflowBatch computeMarkers(@NotNull List list) {
		if (list == null) {
			throwNullArgument(37);
		}

		if (list.isEmpty()) {
			WorkflowBatch markers = WorkflowBatch.EMPTY;
			if (markers == null) {
				throwNullArgument(38);
			}

			return markers;
		}

		ArrayList scopes = new ArrayList();

		for (CommitEntry entry : (List<CommitEntry>)list) {
			for (WorkflowScope workflowScope : (Iterable<WorkflowScope>)entry.getNotes()) {
				scopes.add(workflowScope);
			}
		}

		if (scopes.isEmpty()) {
			WorkflowBatch emptyMarkers = WorkflowBatch.EMPTY;
			if (emptyMarkers == null) {
				throwNullArgument(39);
			}

			return emptyMarkers;
		}

		return computeMarkers((Collection)scopes);
	}

	@NotNull
	private WorkflowBatch computeMarkers(@NotNull Collection collection) {
		if (collection == null) {
			throwNullArgument(40);
		}

		GraphLayout2 filter = currentFilter;
		if (filter == null || collection.isEmpty()) {
			WorkflowBatch markers = WorkflowBatch.EMPTY;
			if (markers == null) {
				throwNullArgument(41);
			}

			return markers;
		}

		Object provider = filter.getRepository();
		if (!(provider instanceof ConversationRef)) {
			WorkflowBatch noProviderMarkers = WorkflowBatch.EMPTY;
			if (noProviderMarkers == null) {
				throwNullArgument(42);
			}

			return noProviderMarkers;
		}

		ConversationRef conversationRef = (ConversationRef)provider;
		if (conversationRef.getConversation() == null) {
			WorkflowBatch noConversationMarkers = WorkflowBatch.EMPTY;
			if (noConversationMarkers == null) {
				throwNullArgument(43);
			}

			return noConversationMarkers;
		}

		WorkflowBatch createdMarkers = filter.getCancelToken().create(collection);
		if (createdMarkers == null) {
			throwNullArgument(44);
		}

		return createdMarkers;
	}

	/**
	 * Sets selectionChanged when any row has metadata. When MARKER_SORT_PROP is 1, only metadata
	 * whose kind is not NONE counts; with any other value, every metadata counts.
	 */
	private void updateHighlights(@NotNull List list) {
		if (list == null) {
			throwNullArgument(45);
		}

		selectionChanged = false;
		boolean ignoreWithoutKind = MARKER_SORT_PROP.getValue() == 1;

		for (CommitEntry entry : (List<CommitEntry>)list) {
			CommitMetadata metadata = entry.getMetadata();
			if (metadata != null && (!ignoreWithoutKind || metadata.getKind() != MetadataKind.NONE)) {
				selectionChanged = true;
			}
		}
	}

	/**
	 * Order matters: the row text provider feeds both the key handler and the hover filter, and
	 * the extra row provider must exist before columns are created. Columns must be installed
	 * before updateColumns.
	 */
	private RepositoryContext createTable(Composite composite) {
		StyleCache styleCache = new StyleCache();
		RowTextProvider rowTextProvider = new RowTextProvider(this, styleCache);
		keyHandler = new KeyHandler(rowTextProvider);
		hoverFilter = new GraphHoverFilter(this, refColors, graphModel, composite, rowTextProvider, styleCache);
		extraRowProvider = optionalProvider != null ? optionalProvider.createProvider() : null;
		List columns = columnConfig.buildColumns(new CommitColumnModel(), extraRowProvider);
		GraphColumns graphColumns = new GraphColumns(columns, hoverFilter);
		RepositoryContext graphTable = new RepositoryContext(composite);
		graphColumns.install(graphTable);
		// LogColumnConfig keeps no model of its own for this table; its columns read the rows.
		columnConfig.attach(graphTable, null);
		columnConfig.updateColumns();
		if (extraRowProvider != null) {
			addHoverListener(extraRowProvider::onHover);
		}

		NodeSearch.create(graphTable, new RowSearchMatcher());
		return graphTable;
	}

	/**
	 * The entry's refs as ref items, read from the shown graph (the refs at the commit), each
	 * local branch with the upstream it tracks.
	 */
	@NotNull
	private static List refItemsOf(@NotNull CommitEntry entry, @NotNull GraphLayout2 snapshot) {
		List items = new ArrayList<>();
		CommitId commit = entry.getCommitId();
		if (commit == null) {
			return items;
		}
		for (BranchRef2 ref : snapshot.getRefs(commit)) {
			BranchRef2 tracking = ref.isLocalBranch() ? snapshot.getRefSource().getRefRelations().getRelatedRef(ref) : null;
			items.add(new RefItem(ref, entry.getInfo(), tracking));
		}
		return items;
	}

	/**
	 * Instance wrapper that checks its arguments and then delegates to buildRowItems.
	 */
	final List collectRowItems(@NotNull CommitEntry entry, @NotNull RefLabelFilter refFilter, @NotNull GraphLayout2 snapshot, boolean showAll) {
		if (entry == null) {
			throwNullArgument(46);
		}
		if (refFilter == null) {
			throwNullArgument(47);
		}
		if (snapshot == null) {
			throwNullArgument(48);
		}

		return filterRowItems(buildRowItems(entry, refFilter, snapshot, showAll));
	}

	/** The row's items as the row filter leaves them: each item replaced by what the filter keeps of it, or left out. */
	private List filterRowItems(@NotNull List items) {
		if (rowFilter == null) {
			return items;
		}
		final List kept = new ArrayList<>();
		for (Object item : items) {
			final List shown = rowFilter.filter(item);
			if (shown != null) {
				kept.addAll(shown);
			}
		}
		return kept;
	}

	/** Sets the filter of the rows' items (HistoryPanel.setRowFilter) and paints the rows again. */
	public void setRowFilter(@Nullable RowFilter filter) {
		rowFilter = filter;
		redraw();
	}

	public void setFilterGroup(@Nullable FilterGroup group) {
		filterGroup = group;
	}

	/** The decoration options the graph was last prepared with (HistoryPanel.getViewState). */
	@Nullable
	public RowDecorationOptions getFilterState() {
		return lastFilterState;
	}


	@Nullable
	private ChangeBatch chooseSelection(@NotNull List oldRows, @NotNull Set selection, boolean wasPending, @NotNull List newRows, boolean isPending) {
		if (oldRows == null) {
			throwNullArgument(49);
		}
		if (selection == null) {
			throwNullArgument(50);
		}
		if (newRows == null) {
			throwNullArgument(51);
		}

		ChangeBatch pending = selectionFromPending(oldRows, selection, wasPending, newRows, isPending);
		ChangeBatch single = selectionFromSingle(oldRows, selection, wasPending, newRows, isPending);
		if (pending != null) {
			return pending;
		} else {
			return single;
		}
	}

	// Picks a single row for the new rows, based on the previously selected row and the commit metadata.
	@Nullable
	private ChangeBatch selectionFromSingle(@NotNull List oldRows, @NotNull Set selection, boolean wasPending, @NotNull List newRows, boolean isPending) {
		if (oldRows == null) {
			throwNullArgument(52);
		}
		if (selection == null) {
			throwNullArgument(53);
		}
		if (newRows == null) {
			throwNullArgument(54);
		}

		// Multiple selection and any pending phase are left to selectionFromPending.
		if (selection.size() >= 2 || wasPending || isPending) {
			return null;
		}

		CommitEntry selected = selection.size() == 1 ? (CommitEntry)selection.iterator().next() : null;
		// When dimming is off and the one selected row still exists by id, that row is kept. If
		// branch highlighting is on and the row is final, the first final row in the new list is
		// chosen instead.
		if (!DIMMING_PROP.getValue() && selected != null) {

			for (CommitEntry candidate : (List<CommitEntry>)newRows) {
				if (Objects.equals(selected.getNodeKey(), candidate.getNodeKey())) {

					if (BRANCH_HIGHLIGHT_PROP.getValue() && selected.isFinal()) {
						for (CommitEntry finalEntry : (List<CommitEntry>)newRows) {
							if (finalEntry.isFinal()) {
								return new ChangeBatch(Collections.singleton(finalEntry), false);
							}
						}
					}

					return new ChangeBatch(Collections.singleton(candidate), false);
				}
			}
		}

		// Conflicts count as new only when the old rows had none; both checks look only up to the
		// first final row.
		boolean newConflicts = !hasConflicts(oldRows) && hasConflicts(newRows);
		boolean markFromMetadata;
		boolean preferMetadata;
		if (selected != null && !selected.isFinal()) {
			// A non-final selection without metadata is kept as it is unless new conflicts
			// appeared.
			if (selected.getMetadata() == null && !newConflicts) {
				return null;
			}

			preferMetadata = true;
			markFromMetadata = false;
		} else {
			boolean hasMetadata = false;

			// With no non-final selection, the preference depends on whether any old row before
			// the first final row had metadata.
			for (CommitEntry entry : (List<CommitEntry>)oldRows) {
				if (entry.isFinal()) {
					break;
				}

				if (entry.getMetadata() != null) {
					hasMetadata = true;
					break;
				}
			}

			if (hasMetadata) {
				preferMetadata = false;
				markFromMetadata = false;
			} else {
				preferMetadata = true;
				markFromMetadata = true;
			}
		}

		// Candidates are rows with metadata and the first final row, where the scan stops. A match
		// with the preference scores 0 and a mismatch scores 1; the strict comparison keeps the
		// earliest. Example: preferring metadata with rows [plain, meta, final] picks meta.
		CommitEntry best = null;
		int bestScore = 2147483647;
		boolean bestFromMetadata = false;

		for (CommitEntry entry : (List<CommitEntry>)newRows) {
			boolean withMetadata = entry.getMetadata() != null;
			if (withMetadata || entry.isFinal()) {
				boolean matches = preferMetadata == withMetadata;
				int score = !matches ? 1 : 0;
				if (score < bestScore) {
					best = entry;
					bestScore = score;
					bestFromMetadata = withMetadata && markFromMetadata;
				}

				if (entry.isFinal()) {
					break;
				}
			}
		}

		if (best != null) {
			// The flag is true only when the winner has metadata and the preference came from the
			// old rows lacking metadata.
			return new ChangeBatch(Collections.singleton(best), Boolean.valueOf(bestFromMetadata));
		} else {
			return null;
		}
	}

	// Remembers the selection while pending and restores it once no longer pending.
	@Nullable
	private ChangeBatch selectionFromPending(@NotNull List oldRows, @NotNull Set selection, boolean wasPending, @NotNull List newRows, boolean isPending) {
		if (oldRows == null) {
			throwNullArgument(55);
		}
		if (selection == null) {
			throwNullArgument(56);
		}
		if (newRows == null) {
			throwNullArgument(57);
		}

		// Entering the pending phase captures the selected ids and proposes nothing.
		if (!wasPending && isPending) {
			pendingLinkRows = new HashSet<>();
			for (CommitEntry entry : (Set<CommitEntry>)selection) {
				CommitId commitId = (CommitId)entry.getNodeKey();
				pendingLinkRows.add(commitId);
			}

			return null;
		}

		// Leaving the pending phase reselects the new rows that still carry a captured id, clears
		// the capture, and flags the result true. If no row matches, it returns null.
		if (wasPending && !isPending) {
			if (pendingLinkRows.isEmpty()) {
				return null;
			}

			Set matched = new HashSet<>();
			for (CommitEntry entry : (List<CommitEntry>)newRows) {
				if (pendingLinkRows.contains(entry.getNodeKey())) {
					matched.add(entry);
				}
			}

			pendingLinkRows = Collections.emptySet();

			return matched.size() > 0 ? new ChangeBatch(matched, Boolean.valueOf(true)) : null;
		}

		return null;
	}

	private void notifyRowSelectionChanged() {
		for (RowSelectionObserver observer : (List<RowSelectionObserver>)rowSelectionListeners) {
			observer.rowSelectionChanged();
		}
	}

	/**
	 * Uses |= without short-circuiting, so every listener receives the target even after one has
	 * reported a change.
	 */
	private boolean notifyHoverChanged(@Nullable RowInfo target) {
		boolean changed = false;

		for (HoverListener hoverListener : (List<HoverListener>)hoverListeners) {
			changed |= hoverListener.hoverChanged(target);
		}

		return changed;
	}

	/**
	 * Writes a row's workflow markers (the commit's notes) into its tooltip text when they had no room in the row
	 * (overflowed); the colours and the graph's filter key are what the row paints them with, the text takes the notes'
	 * names and messages only.
	 */
	static void paintMarkers(@NotNull GraphNode node, @Nullable String filterKey, @NotNull GraphColors colors, boolean overflowed, @NotNull RichTextSink sink) {
		if (!overflowed || !(node instanceof CommitEntry entry)) {
			return;
		}
		for (WorkflowScope scope : entry.getNotes()) {
			if (!scope.getNote().isHidden()) {
				sink.ensureNewlines(sink.getLength() > 0 ? 2 : 0);
				WorkflowScope.appendTo(scope, sink);
			}
		}
	}

	/**
	 * The ellipsis is appended, non-bold and in the info style, only when the text is truncated
	 * and DEBUG_PROP is on.
	 */
	private static void appendText(@NotNull String s, boolean truncated, @NotNull StyleKey styleKey, @NotNull StyleCache styleCache, @NotNull RichTextSink richTextSink) {
		if (s == null) {
			throwNullArgument(58);
		}
		if (styleKey == null) {
			throwNullArgument(59);
		}
		if (styleCache == null) {
			throwNullArgument(60);
		}
		if (richTextSink == null) {
			throwNullArgument(61);
		}

		StyleCache.append(s, styleCache.getStyle(styleKey), richTextSink);
		if (truncated && DEBUG_PROP.getValue()) {
			richTextSink.setBold(false);
			richTextSink.appendColored(DisplayHelper.ELLIPSIS, com.miratra.norterex.ThemeKeys.infoKey);
		}
	}

	/**
	 * Only rows up to and including the first final row are examined.
	 */
	private static boolean hasConflicts(List list) {
		for (CommitEntry entry : (List<CommitEntry>)list) {
			CommitMetadata metadata = entry.getMetadata();
			if (metadata != null && metadata.getKind() == MetadataKind.CONFLICTS) {
				return true;
			}

			if (entry.isFinal()) {
				break;
			}
		}

		return false;
	}

	// True if the message continues with non-whitespace text after the summary.
	private static boolean hasMoreThanSummary(@NotNull Commit2 commit) {
		if (commit == null) {
			throwNullArgument(62);
		}

		String message = commit.getMessage();
		String summary = commit.getSummary();
		// Example: summary "Fix" with message "Fix\n\n" gives false, since only whitespace
		// follows; "Fix\n\nMore" gives true.
		if (message.length() == summary.length()) {
			return false;
		}

		for (int index = summary.length(); index < message.length(); ++index) {
			if (!Character.isWhitespace(message.charAt(index))) {
				return true;
			}
		}

		return false;
	}

	private static void throwNullArgument(int index) {
		String message;
		switch (index) {
			case 17:
			case 18:
			case 26:
			case 30:
			case 38:
			case 39:
			case 41:
			case 42:
			case 43:
			case 44:
				message = "@NotNull method must not return null";
				break;
			default:
				message = "Argument %s for @NotNull parameter must not be null";
				break;
		}

		int argumentCount;
		switch (index) {
			case 17:
			case 18:
			case 26:
			case 30:
			case 38:
			case 39:
			case 41:
			case 42:
			case 43:
			case 44:
				argumentCount = 0;
				break;
			default:
				argumentCount = 1;
				break;
		}

		Object[] arguments = new Object[argumentCount];
		switch (index) {
			case 2:
			case 4:
			case 9:
			case 28:
			case 33:
			case 47:
			case 50:
			case 53:
			case 56:
				arguments[0] = "1";
				break;
			case 3:
			case 5:
			case 7:
			case 10:
			case 29:
			case 48:
			case 59:
				arguments[0] = "2";
				break;
			case 6:
			case 11:
			case 51:
			case 54:
			case 57:
			case 60:
				arguments[0] = "3";
				break;
			case 8:
			case 12:
			case 21:
			case 61:
				arguments[0] = "4";
				break;
			case 13:
			case 22:
				arguments[0] = "5";
				break;
			case 14:
			case 23:
				arguments[0] = "6";
				break;
			case 15:
				arguments[0] = "11";
				break;
			case 17:
			case 18:
			case 26:
			case 30:
			case 38:
			case 39:
			case 41:
			case 42:
			case 43:
			case 44:
				break;
			default:
				arguments[0] = "0";
				break;
		}

		String formatted = String.format(message, arguments);
		RuntimeException exception;
		switch (index) {
			case 17:
			case 18:
			case 26:
			case 30:
			case 38:
			case 39:
			case 41:
			case 42:
			case 43:
			case 44:
				exception = new IllegalStateException(formatted);
				break;
			default:
				exception = new IllegalArgumentException(formatted);
				break;
		}

		throw exception;
	}
}
