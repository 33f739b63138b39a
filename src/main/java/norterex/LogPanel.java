/*
 * Adapts a Context view model into the log graph panel behind CommitPanel, and forwards most calls
 * straight to that Context. The panel itself keeps the current style, the selected head state and
 * the only-selected flag that go into every graph update. Changing the style, the head or the flag
 * re-runs applyUpdate on the current snapshot and then fires that change's own listener list.
 * initHandle must run before setFallback, because pendingAction stays null until then. Loading
 * changes set a progress flag and notify ContentListeners asynchronously.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogPanel implements EdtExecutor, CommitPanel {
    // CommitPanel, the table a CommitGraphController installs its graphs into (LogGraphView's), onto this panel's own members
    @Override
    public void attach(@NotNull Composite parent) {
        initControl(parent);
    }

    @Override
    @NotNull
    public TreeExpansionModel createTreeState(@NotNull Runnable onReload) {
        // onReload becomes the model's change callback, and the extra predicate passed along
        // always answers false.
        return createFilterHandle(onReload);
    }

    /** The table's viewport: its top row, the rows it shows, its row count and the log columns. */
    @Override
    @NotNull
    public CallbackHolder getCallback() {
        return new CallbackHolder() {
            @Override
            public void addRefListener(@NotNull java.util.function.ObjIntConsumer<Object> listener) {
                // The table reports a first and last row; only the first row is handed on, paired
                // with this panel.
                getRepositoryContext().setListener((firstRow, lastRow) -> listener.accept(LogPanel.this, firstRow));
            }

            @Override
            public int getViewportTop() {
                return getRepositoryContext().getOffset();
            }

            @Override
            public int getViewportRows() {
                final RepositoryContext table = getRepositoryContext();
                final int rowHeight = table.getRowHeight();
                // Counts whole rows only: a 430 px high control with 20 px rows gives 430 / 20 =
                // 21, and a zero or negative row height gives 0 instead of dividing by zero.
                return rowHeight > 0 ? table.getControl().getSize().y / rowHeight : 0;
            }

            @Override
            public int getViewHeight() {
                // Measured in rows, using the table's row count rather than pixels.
                return getRepositoryContext().getRowCount();
            }

            @Override
            @NotNull
            public LogColumnConfig getBaseSettings() {
                return gitLog;
            }

            // the table keeps no note of its scroll position
            @Override
            @Nullable
            public NoteEntry getNoteValue() {
                return null;
            }
        };
    }

    @Override
    public List getVisibleItems() {
        return getItems();
    }

    @Override
    public void replaceItems(@NotNull List items, boolean reveal) {
        setItems(items, reveal);
    }

    @Override
    public void refreshSelection() {
        repaint();
    }

    @Override
    @Nullable
    public GraphLayout2 getCurrentState() {
        return getSnapshot();
    }

    @Override
    public void setGraph(@Nullable GraphLayout2 graph) {
        updateHead(graph);
    }

    @Override
    @NotNull
    public ColorScheme3 buildState(@Nullable GraphLayout2 graph) {
        return prepareColors(graph);
    }

    @Override
    @NotNull
    public ColorScheme3 getPendingQuery() {
        return getColorScheme();
    }

    @Override
    @NotNull
    public InstallResult install(@Nullable GraphLayout2 graph, @Nullable NoteEntry note, boolean noSavedNote, boolean onlySelected,
                                 @NotNull ColorScheme3 colors, @Nullable ExpansionPolicy hint) {
        // The note arguments are ignored and force is always false, so when the model reports
        // InstallResult.unchanged, changeListeners aren't fired.
        return updateSnapshot(graph, false, onlySelected, colors, hint);
    }

    @Override
    public synchronized boolean isLoading() {
        // Synchronized to pair with the locked block in setLoading.
        return loading;
    }

    @Override
    public void setLoadingState(boolean loading) {
        setLoading(loading);
    }

    /** Gives the table the focus back (after a bar of the view did its action). */
    public void restoreFocus() {
        getControl().setFocus();
    }

    /**
     * Read once when the class initializes, so later changes to the setting don't reach this field
     * or the factory built from it.
     */
    private static final boolean aheadBehindAsText = new AheadBehindTextSetting().getValue();
    public static final RefDrawerFactory aheadBehindProp = RefDrawerFactory.of(aheadBehindAsText);
    /**
     * Config key holding the only-selected flag, with separate keys for the subtree log and the
     * root log; the same key is handed to ShowOnlyAction.
     */
    private final String showAllRefsKey;
    private final ConfigStore config;
    /**
     * Raw list of ContentListeners, called in the order they were added.
     */
    private final List listeners;
    private final ListenerList refListeners;
    private final ListenerList selectionListeners;
    private final ListenerList changeListeners;
    /**
     * Progress holder for this panel; it is tied to the table control in initControl and handed to
     * the link menu and the tree expansion models.
     */
    private final ChangeSet graphProgressHolder;
    private final CursorState progressFlag;
    /**
     * The style passed to the constructor, kept unchanged while currentStyle follows setStyle.
     */
    private final StyleFactory baseSettings;
    private final Context viewModel;
    private final LogColumnConfig gitLog;
    private StyleFactory currentStyle;
    /**
     * Read by applyUpdate on every update; set from config at construction and by updateSnapshot
     * and setOnlySelected.
     */
    private boolean onlySelected;
    private boolean loading;
    /**
     * Starts as HeadState.NONE; replaced by setSelectedRef or by updateHead whenever the
     * snapshot's head commit changes.
     */
    private HeadState selectedRef;
    /**
     * Null until initHandle runs.
     */
    private LinkContextMenu pendingAction;

    public LogPanel(boolean history, @NotNull DateFormatProvider dateProvider, @NotNull ViewSettings viewSettings, @NotNull GraphRefColors refColors, @NotNull StyleFactory style, @NotNull ConfigStore config, @NotNull ChangeNotifier eventBus, @NotNull LayoutStrategy repoAccess, @NotNull RefDrawerFactory props, boolean headSelected, boolean showOnlySelected, @NotNull RevealCallback options, @Nullable LinkViewState filter, @Nullable ExtraRowSource preset) {

        this.listeners = new ArrayList();
        this.refListeners = new ListenerList();
        this.selectionListeners = new ListenerList();
        this.changeListeners = new ListenerList();
        this.selectedRef = HeadState.NONE;
        this.config = config;
        this.graphProgressHolder = new ChangeSet("logGraph");
        this.progressFlag = this.graphProgressHolder.track(3, 200, "graphProgress");
        this.currentStyle = style;
        this.baseSettings = style;
        this.gitLog = new LogColumnConfig(dateProvider, "log.git", config, eventBus);
        this.showAllRefsKey = "log.dvcs.showAllRefs." + (history ? "subtreeLog" : "rootLog");
        this.viewModel = new Context(history, dateProvider, viewSettings, refColors, style, repoAccess, props, headSelected, showOnlySelected, this.gitLog, preset, options, filter);
        // true ^ history equals !history, so the fallback is true for a root log and false for a
        // subtree log.
        this.onlySelected = config.getBoolean(this.showAllRefsKey, true ^ history);

    }

    @Override
    public final boolean isDisposed() {

        return this.viewModel.isDisposed();

    }

    public Context getViewModel() {

        return this.viewModel;

    }

    @NotNull
    public ColorScheme3 getColorScheme() {

        return this.viewModel.getPreparedState();

    }

    public void setStyle(@NotNull StyleFactory style) {

        // Compares by identity; passing the same instance again neither updates anything nor fires
        // refListeners.
        if (style == this.currentStyle) {
            return;
        }
        this.currentStyle = style;
        GraphLayout2 snapshot = this.viewModel.getFilter();
        // The head must be refreshed before prepareColors, because prepareColors builds its
        // ColumnLayout from selectedRef.
        updateHead(snapshot);
        applyUpdate(snapshot, false, prepareColors(snapshot), null);
        // refListeners are fired only after a style change.
        this.refListeners.fire(this);

    }

    @NotNull
    public StyleFactory getStyle() {

        return this.currentStyle;

    }

    @NotNull
    public final StyleFactory getBaseSettings() {

        return this.baseSettings;

    }

    public void refresh() {

        this.viewModel.refresh();

    }

    @NotNull
    public HeadState getSelectedRef() {

        return this.selectedRef;

    }

    public void setSelectedRef(@NotNull HeadState headState) {

        if (Objects.equals(headState, this.selectedRef)) {
            return;
        }
        this.selectedRef = headState;
        GraphLayout2 snapshot = this.viewModel.getFilter();
        // Because updateHead runs right after the assignment, a state whose commit differs from
        // the snapshot's head is replaced at once by a HeadState for the real head.
        updateHead(snapshot);
        applyUpdate(snapshot, false, prepareColors(snapshot), null);

    }

    public final void addContentListener(@NotNull ContentListener contentListener) {

        this.listeners.add(contentListener);

    }

    public void setFallback(MenuFiller fallback) {

        this.pendingAction.setFallback(fallback);

    }

    public void selectRef(@NotNull BranchRef2 ref, @Nullable RevealCallback callback, @NotNull ErrorReporter errorReporter) {

        // With no snapshot the call does nothing and shows no message.
        GraphLayout2 snapshot = this.viewModel.getFilter();
        if (snapshot == null) {
            return;
        }
        // Prefer selecting an entry that already shows the ref
        for (CommitEntry entry : (List<CommitEntry>) getSelectedItems()) {
            // Entries without a commit key are skipped; the first selected entry whose refs
            // contain the ref is selected and revealed.
            if (entry.getCommitKey() != null && snapshot.getRefs(entry.getCommitKey()).contains(ref)) {
                selectItem(entry);
                return;
            }
        }
        // Next the callback reveals the commit the ref points to; with no callback, or with a ref
        // missing from the ref map, the error dialog is shown.
        if (callback != null) {
            CommitId id = snapshot.getRefSource().getMap().get(ref);
            if (id != null) {
                callback.reveal(id);
                return;
            }
        }
        ErrorDialogs.showMessage("sgLogGraphTableRefNotFound", "Ref not found", "Ref '" + ref.getName() + "' isn't known in the graph.", null, false, errorReporter);

    }

    public void selectRefs(@NotNull Set nodeRefSet) {

        this.viewModel.setSelectedRows(nodeRefSet);

    }

    @NotNull
    public final List getItemList() {

        return getItems();

    }

    public final List getSelectedItems() {

        return this.viewModel.getSortedCommits();

    }

    @NotNull
    public WorkflowBatch getWorkflowBatch(@NotNull WorkflowScope scope) {

        return this.viewModel.markersFor(scope);

    }

    public final RepositoryContext getRepositoryContext() {

        return this.viewModel.getGraphComponent();

    }

    public final void setLoading(boolean loading2) {

        // Only the test and the write are locked; repeating the current value returns before the
        // progress flag is touched or listeners are notified.
        synchronized (this) {
            if (this.loading == loading2) {
                return;
            }
            this.loading = loading2;
        }
        this.progressFlag.set(loading2);
        // ContentListeners run later through Cleanup.asyncExec, not inside this call.
        Cleanup.asyncExec(() -> notifyContentChanged(), this);

    }

    public final boolean hasSnapshot() {

        return this.viewModel.getFilter() != null;

    }

    @Nullable
    public final GraphLayout2 getSnapshot() {

        return this.viewModel.getFilter();

    }

    public final InstallResult updateSnapshot(@Nullable GraphLayout2 snapshot, boolean force, boolean onlySelected2, @NotNull ColorScheme3 colorScheme, @Nullable ExpansionPolicy canceller) {

        // Stored first because applyUpdate reads this.onlySelected.
        this.onlySelected = onlySelected2;
        InstallResult updateResult = applyUpdate(snapshot, force, colorScheme, canceller);
        if (updateResult != InstallResult.unchanged) {
            this.changeListeners.fire(this);
        }
        return updateResult;

    }

    @Nullable
    public final CommitEntry getSingleItem() {

        List<CommitEntry> items = getItemList();
        // Null when there are zero items or more than one.
        return items.size() == 1 ? items.getFirst() : null;

    }

    @Nullable
    public final CommitEntry findEntry(@Nullable CommitId commitId) {

        return this.viewModel.findCommit(commitId);

    }

    public final void initControl(Composite composite) {

        RepositoryContext context = this.viewModel.createGraph(composite);
        // This status message stands until a snapshot update replaces it in applyUpdate.
        this.viewModel.setStatusMessage("No repository selected.");
        // Tree changes notify ContentListeners directly, unlike the asynchronous path in
        // setLoading.
        context.addTreeChangeListener(() -> notifyContentChanged());
        this.graphProgressHolder.setControl(context.getControl());

    }

    public final void initHandle() {

        this.pendingAction = this.viewModel.createLinkMenu(this.graphProgressHolder);

    }

    public final TreeExpansionModel createFilterHandle(@NotNull Runnable onChange) {

        return this.viewModel.createTreeExpansionModel(this.graphProgressHolder, onChange, (objSet, obj2) -> false);

    }

    public final void addListener(RowSelectionObserver selectionListener) {

        this.viewModel.addRowSelectionListener(selectionListener);

    }

    public Set getSelectedRefs() {

        return this.viewModel.getCommitSet();

    }

    public final List getItems() {

        return this.viewModel.getCommits();

    }

    public final void setItems(List list, boolean flag) {

        this.viewModel.selectRows(list, flag);

    }

    public final void reload() {

        this.viewModel.refreshGraph();

    }

    public void repaint() {

        this.viewModel.updateGraph();

    }

    public final void flush() {

        this.viewModel.redraw();

    }

    public final void selectItem(CommitEntry commitEntry) {

        // Replaces the selection with this one entry, reveals it, then redraws.
        setItems(Collections.singletonList(commitEntry), true);
        repaint();

    }

    public final void setFilter(DoubleClickHandler filterSpec, boolean isDefaultFilter) {

        this.viewModel.addDoubleClickHandler(filterSpec, isDefaultFilter);

    }

    public final void addConsumer(@NotNull Consumer refPartsConsumer) {

        this.viewModel.setClickHandler(refPartsConsumer);

    }

    public final void addRefListener(ListenerList.Listener changeListener) {

        this.refListeners.add(changeListener);

    }

    public final void addSelectionListener(ListenerList.Listener changeListener) {

        this.selectionListeners.add(changeListener);

    }

    public final void addChangeListener(ListenerList.Listener changeListener) {

        this.changeListeners.add(changeListener);

    }

    public final void attachTo(ChangeSet changeSet) {

        // Hooks this panel's progress holder into the given change set.
        changeSet.attach(this.graphProgressHolder, 5, "logGraphParent");

    }

    public final Control getControl() {

        return this.viewModel.getControl();

    }

    public final boolean isOnlySelected() {

        return this.onlySelected;

    }

    public final void setOnlySelected(boolean onlySelected2) {

        if (onlySelected2 == this.onlySelected) {
            return;
        }
        this.onlySelected = onlySelected2;
        // Reuses the colour scheme already prepared in the view model rather than calling
        // prepareColors, because neither the style nor the head changed.
        applyUpdate(this.viewModel.getFilter(), false, this.viewModel.getPreparedState(), null);
        // selectionListeners are fired only when the only-selected flag changes.
        this.selectionListeners.fire(this);

    }

    public final void addRowListener(@NotNull RowSelectionListener rowSelectionListener) {

        this.viewModel.installDragAndDrop(rowSelectionListener);

    }

    public final SelectionModel getSelectionModel() {

        // A new SelectionModel over the table is built on every call.
        return new SelectionModel(this.viewModel.getGraphComponent());

    }

    public final void addMenuItems(ActionSink actionSink) {

        this.gitLog.addMenuItems(actionSink);

    }

    public final Action2 createFilterAction() {

        // The action is given the same config key that supplied the initial flag, together with
        // this panel.
        return new ShowOnlyAction("Show Only Selected Branches and Tags", this.config, this.showAllRefsKey, this);

    }

    @Nullable
    public BranchSnapshot getBranchAt(Point point, CommitEntry commitEntry) {

        return this.viewModel.findBranchSnapshot(point, commitEntry);

    }

    @Nullable
    public WorkflowScope getScopeAt(Point point, CommitEntry commitEntry) {

        return this.viewModel.findCommitAt(point, commitEntry);

    }

    public boolean isSelectedScope(@NotNull WorkflowScope scope) {

        return this.viewModel.containsMarker(scope);

    }

    public void select(@NotNull CommitEntry commitEntry, boolean keepSelection, RevealMode refMode) {

        this.viewModel.revealCommit(commitEntry, keepSelection, refMode);

    }

    @NotNull
    public final ColorScheme3 prepareColors(@Nullable GraphLayout2 snapshot) {

        // Colours depend on both the current style and selectedRef, so a head change alters them.
        return this.currentStyle.prepare(snapshot, new ColumnLayout(this.selectedRef));

    }

    public final void updateHead(@Nullable GraphLayout2 snapshot) {

        // A null snapshot yields a null head commit.
        CommitId commitId = snapshot != null ? snapshot.getRefSource().getHead() : null;
        // Only a change of head commit replaces the state: if the snapshot's head equals the
        // current state's commit, a state set through setSelectedRef is kept.
        if (!Objects.equals(this.selectedRef.getCommitId(), commitId)) {
            this.selectedRef = new HeadState(commitId, Joiner.of(commitId));
        }

    }

    private InstallResult applyUpdate(@Nullable GraphLayout2 snapshot, boolean force, @NotNull ColorScheme3 colorScheme, @Nullable ExpansionPolicy canceller) {

        // The same text is passed for both messages, and the status is set before the graph update
        // runs.
        this.viewModel.updateStatusMessage("No repository selected.", "No repository selected.", snapshot);
        // Passes no ref label filter, no row decorations and the current onlySelected flag.
        return this.viewModel.update(snapshot, force, this.onlySelected, colorScheme, RefLabelFilter.NONE, RowDecorationOptions.NONE, canceller);

    }

    private void notifyContentChanged() {

        for (ContentListener contentListener : (List<ContentListener>) this.listeners) {
            contentListener.contentChanged();
        }

    }
}
