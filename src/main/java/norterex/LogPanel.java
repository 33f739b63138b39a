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

public class LogPanel implements EdtExecutor {
    private static final boolean aheadBehindAsText = new AheadBehindTextSetting().getValue();
    public static final RefDrawerFactory aheadBehindProp = RefDrawerFactory.of(aheadBehindAsText);
    private final String showAllRefsKey;
    private final ConfigStore config;
    private final List listeners;
    private final ListenerList refListeners;
    private final ListenerList selectionListeners;
    private final ListenerList changeListeners;
    private final ChangeSet graphProgressHolder;
    private final CursorState progressFlag;
    private final StyleFactory baseSettings;
    private final Context viewModel;
    private final LogColumnConfig gitLog;
    private StyleFactory currentStyle;
    private boolean onlySelected;
    private boolean loading;
    private HeadState selectedRef;
    private LinkContextMenu pendingAction;

    public LogPanel(boolean history, @NotNull DateFormatProvider dateProvider, @NotNull ViewSettings viewSettings, @NotNull GraphRefColors refColors, @NotNull StyleFactory style, @NotNull ConfigStore config, @NotNull EventBus eventBus, @NotNull RepoAccess repoAccess, @NotNull RefDrawerFactory props, boolean headSelected, boolean showOnlySelected, @NotNull LogOptions options, @Nullable LogFilter filter, @Nullable Preset preset) {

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

        return this.viewModel.getColorScheme();

    }

    public void setStyle(@NotNull StyleFactory style) {

        if (style == this.currentStyle) {
            return;
        }
        this.currentStyle = style;
        LogSnapshot snapshot = this.viewModel.getSnapshot();
        updateHead(snapshot);
        applyUpdate(snapshot, null, false, prepareColors(snapshot), null);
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
        LogSnapshot snapshot = this.viewModel.getSnapshot();
        updateHead(snapshot);
        applyUpdate(snapshot, null, false, prepareColors(snapshot), null);

    }

    public final void addContentListener(@NotNull ContentListener contentListener) {

        this.listeners.add(contentListener);

    }

    public void setFallback(Fallback fallback) {

        this.pendingAction.setFallback(fallback);

    }

    public void selectRef(@NotNull BranchRef2 ref, @Nullable RefCallback callback, @NotNull ErrorReporter errorReporter) {

        LogSnapshot snapshot = this.viewModel.getSnapshot();
        if (snapshot == null) {
            return;
        }
        // Prefer selecting an entry that already shows the ref
        for (CommitEntry entry : (List<CommitEntry>) getSelectedItems()) {
            for (RefEntry refEntry : (List<RefEntry>) entry.getRefEntries()) {
                if (refEntry.getRef().equals(ref)) {
                    selectItem(entry);
                    return;
                }
            }
        }
        if (callback != null) {
            CommitRefs commitRefs = snapshot.getGraph().getCommitRefs();
            for (CommitId id : (Set<CommitId>) commitRefs.getCommitIds()) {
                if (commitRefs.refsOf(id).contains(ref)) {
                    callback.accept(new RefSelection(id, RefAddress.of(ref), RefMode.SET));
                    return;
                }
            }
        }
        Messages.show("sgLogGraphTableRefNotFound", "Ref not found", "Ref '" + ref.getName() + "' isn't known in the graph.", null, false, errorReporter);

    }

    public void selectRefs(@NotNull Set nodeRefSet) {

        this.viewModel.selectRefs(nodeRefSet);

    }

    @NotNull
    public final List getItemList() {

        return getItems();

    }

    public final List getSelectedItems() {

        return this.viewModel.getSelectedItems();

    }

    @NotNull
    public WorkflowBatch getWorkflowBatch(@NotNull WorkflowScope scope) {

        return this.viewModel.getWorkflowBatch(scope);

    }

    public final RepositoryContext getRepositoryContext() {

        return this.viewModel.getRepositoryContext();

    }

    public final void setLoading(boolean loading2) {

        synchronized (this) {
            if (this.loading == loading2) {
                return;
            }
            this.loading = loading2;
        }
        this.progressFlag.set(loading2);
        Cleanup.asyncExec(() -> notifyContentChanged(), this);

    }

    public final boolean hasSnapshot() {

        return this.viewModel.getSnapshot() != null;

    }

    @Nullable
    public final LogSnapshot getSnapshot() {

        return this.viewModel.getSnapshot();

    }

    public final InstallResult updateSnapshot(@Nullable LogSnapshot snapshot, @Nullable Refresher refresher, boolean force, boolean onlySelected2, @NotNull ColorScheme3 colorScheme, @Nullable Canceller canceller) {

        this.onlySelected = onlySelected2;
        InstallResult updateResult = applyUpdate(snapshot, refresher, force, colorScheme, canceller);
        if (updateResult != InstallResult.unchanged) {
            this.changeListeners.fire(this);
        }
        return updateResult;

    }

    @Nullable
    public final LogItemHolder getSingleItem() {

        List<LogItemHolder> items = getItemList();
        return items.size() == 1 ? (LogItemHolder) items.getFirst() : null;

    }

    @Nullable
    public final CommitEntry findEntry(@Nullable CommitId commitId) {

        return this.viewModel.findEntry(commitId);

    }

    public final void initControl(Composite composite) {

        RepositoryContext context = this.viewModel.createContext(composite);
        this.viewModel.setMessage("No repository selected.");
        context.addCallback((Callback) () -> notifyContentChanged());
        this.graphProgressHolder.bind(context.getRepository());

    }

    public final void initHandle() {

        this.pendingAction = this.viewModel.createLinkMenu(this.graphProgressHolder);

    }

    public final Handle createFilterHandle(@NotNull Runnable onChange) {

        return this.viewModel.createHandle(this.graphProgressHolder, onChange, (objSet, obj2) -> false);

    }

    public final void addListener(SelectionListener selectionListener) {

        this.viewModel.addListener(selectionListener);

    }

    public Set getSelectedRefs() {

        return this.viewModel.getSelectedRefs();

    }

    public final List getItems() {

        return this.viewModel.getItems();

    }

    public final void setItems(List list, boolean flag) {

        this.viewModel.setItems(list, flag);

    }

    public final void reload() {

        this.viewModel.reload();

    }

    public void repaint() {

        this.viewModel.updateView();

    }

    public final void flush() {

        this.viewModel.flush();

    }

    public final void selectItem(CommitEntry commitEntry) {

        setItems(Collections.singletonList(commitEntry), true);
        repaint();

    }

    public final void setFilter(FilterSpec filterSpec, boolean isDefaultFilter) {

        this.viewModel.setFilter(filterSpec, isDefaultFilter);

    }

    public final void addConsumer(@NotNull Consumer refPartsConsumer) {

        this.viewModel.addConsumer(refPartsConsumer);

    }

    public final void addRefListener(ChangeListener changeListener) {

        this.refListeners.add(changeListener);

    }

    public final void addSelectionListener(ChangeListener changeListener) {

        this.selectionListeners.add(changeListener);

    }

    public final void addChangeListener(ChangeListener changeListener) {

        this.changeListeners.add(changeListener);

    }

    public final void attachTo(ChangeSet changeSet) {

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
        applyUpdate(this.viewModel.getSnapshot(), null, false, this.viewModel.getColorScheme(), null);
        this.selectionListeners.fire(this);

    }

    public final void addRowListener(@NotNull RowSelectionListener rowSelectionListener) {

        this.viewModel.addListener(rowSelectionListener);

    }

    public final SelectionModel getSelectionModel() {

        return new SelectionModel(this.viewModel.getRepositoryContext());

    }

    public final void addMenuItems(ActionSink actionSink) {

        this.gitLog.addMenuItems(actionSink);

    }

    public final Action2 createFilterAction() {

        return new ShowOnlyAction("Show Only Selected Branches and Tags", this.config, this.showAllRefsKey, this);

    }

    @Nullable
    public BranchSnapshot getBranchAt(Point point, CommitEntry commitEntry) {

        return this.viewModel.getBranchAt(point, commitEntry);

    }

    @Nullable
    public WorkflowScope getScopeAt(Point point, CommitEntry commitEntry) {

        return this.viewModel.getScopeAt(point, commitEntry);

    }

    public boolean isSelectedScope(@NotNull WorkflowScope scope) {

        return this.viewModel.isSelectedScope(scope);

    }

    public void select(@NotNull CommitEntry commitEntry, boolean keepSelection, RefMode refMode) {

        this.viewModel.select(commitEntry, keepSelection, refMode);

    }

    @NotNull
    public final ColorScheme3 prepareColors(@Nullable LogSnapshot snapshot) {

        return this.currentStyle.prepare(snapshot, new ColumnLayout(this.selectedRef));

    }

    public final void updateHead(@Nullable LogSnapshot snapshot) {

        CommitId commitId = snapshot != null ? snapshot.getGraph().getHead() : null;
        if (!Objects.equals(this.selectedRef.getCommitId(), commitId)) {
            this.selectedRef = new HeadState(commitId, Joiner.of(commitId));
        }

    }

    private InstallResult applyUpdate(@Nullable LogSnapshot snapshot, @Nullable Refresher refresher, boolean force, @NotNull ColorScheme3 colorScheme, @Nullable Canceller canceller) {

        this.viewModel.setMessage("No repository selected.", "No repository selected.", snapshot);
        return this.viewModel.apply(snapshot, refresher, force, this.onlySelected, colorScheme, DefaultActions.NONE, DefaultCallback.NONE, canceller);

    }

    private void notifyContentChanged() {

        for (ContentListener contentListener : (List<ContentListener>) this.listeners) {
            contentListener.contentChanged();
        }

    }
}
