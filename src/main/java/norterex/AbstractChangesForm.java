/*
 * Base for a changes view that shows one file's diff. Subclasses supply the source, the changes
 * and the content for a node; this class loads them off the calling thread and keeps the status
 * text, history panel and syntax selection up to date. showEntry builds a FileSource and a cache
 * session and submits a LoadTask to the RefreshQueue. refreshEntry either reloads through
 * showEntry when the settings stamp has moved, or submits a RefreshTask over the current data. The
 * panel exists only after createView and the status bar only after createStatusArea, so code that
 * uses them depends on that order.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractChangesForm extends AbstractChangeView implements ChangeEventListener {

    static final Logger log = LoggerFactory.getLogger("norterex.changes");
    private final ViewContext fileContext;
    private final TaskDispatcher dispatcher;
    private final ErrorReporter owner;
    /**
     * Read by chooseScrollMode only when the compared sides switch, to decide whether the position
     * is carried across.
     */
    private static final com.miratra.q.core.prop.BooleanProp preservePositionProp = new PreservePositionProp();
    static final com.miratra.q.core.prop.BooleanProp imageSupportProp = new ImageSupportProp();
    /**
     * Read on every isImageFile call, so a changed value applies to the next check.
     */
    private static final com.miratra.q.core.prop.StringProperty imageExtensionsProp = new ImageExtensionsProp();
    final Object lock = new Object();
    /**
     * Load and refresh tasks are submitted here, and each task is also handed this queue.
     */
    private final RefreshQueue queue;
    /**
     * Holds the loaded diff data, status text, cache sessions and savers; clearView and
     * disposeView empty it.
     */
    private final InnerChangesModel changesModel;
    private final ChangeSet panelFactory;
    private final SubmoduleDeps viewFactory;
    private final boolean enableNavigation;
    @NotNull
    private final ActionList2 syntaxSelector;
    /**
     * Null unless enableNavigation was set when initState ran, so every use checks for null first.
     */
    HistoryPanel historyFilter;
    private Action2 decoration;
    ChangesPanel panel;
    @Nullable
    private StatusBar toolbar;
    @Nullable
    KeyedValue pendingSelection2;
    /**
     * Starts true; while true, wrapRevertAction asks for confirmation before a revert runs, and
     * resetConfirmRevert sets it back to true.
     */
    boolean confirmRevertEnabled;
    /**
     * Path whose language was last pushed to syntaxSelector, so selecting the same file again
     * skips the lookup.
     */
    private RelativePath lastFile;
    final ChangesWorkspace workspace;
    @Nullable
    Object currentTarget;
    @Nullable
    private Path lastPath;
    @Nullable
    private Object lastKey;

    /**
     * showEntry calls this first and keys the load task by the path of the returned source.
     */
    @NotNull
    protected abstract FileSource createSource(@NotNull Object var1);

    /**
     * The returned source's id keys the cache session that showEntry creates.
     */
    @NotNull
    protected abstract ChangeSource getChanges(@NotNull Object var1);

    protected abstract void setContent(@NotNull Object var1, @NotNull Object var2);

    /**
     * Checked by getScrollPosition; false means no position is reported.
     */
    protected abstract boolean canShow(ViewTarget var1);

    /**
     * Used by getViewState to report whether the current node has modifications.
     */
    protected abstract boolean hasChanges(@NotNull Object var1);

    protected abstract void clearNotifications();

    /**
     * Compares compare mode and display mode after resolving each, then the filter configs for
     * both true and false arguments. When either config is null they differ only if exactly one is
     * null, because two nulls are the same reference.
     */
    protected static boolean differs(@NotNull CompareSettings a, @NotNull CompareSettings b) {
        if (CompareModes.resolve(a.getCompareMode()) != CompareModes.resolve(b.getCompareMode())) {
            return true;
        } else if (DisplayModes.resolve(a.getDisplayMode()) != DisplayModes.resolve(b.getDisplayMode())) {
            return true;
        } else {
            FilterConfig rCfgA = a.getFilterConfig();
            FilterConfig rCfgB = b.getFilterConfig();
            if (rCfgA != null && rCfgB != null) {
                return !Objects.equals(rCfgA.getFilter(true), rCfgB.getFilter(true)) || !Objects.equals(rCfgA.getFilter(false), rCfgB.getFilter(false));
            } else {
                return rCfgA != rCfgB;
            }
        }
    }

    /**
     * Different settings with the setting off always go to the first change. Otherwise, not
     * switching, or staying on the same side, keeps the position. Switching with the property on
     * maps the position across; for example fromRight false and toRight true gives
     * PRESERVE_RIGHT_FROM_LEFT. With the property off, a switch goes to the first change.
     */
    protected static ScrollMode chooseScrollMode(boolean isSwitchingSides, boolean fromRight, boolean toRight, boolean isDifferent, boolean settingEnabled) {
        if (isDifferent && !settingEnabled) {
            return ScrollMode.TO_FIRST_CHANGE;
        } else if (!isSwitchingSides || fromRight == toRight) {
            return ScrollMode.PRESERVE;
        } else if (isSwitchingSides && preservePositionProp.getBoolean()) {
            return toRight ? ScrollMode.PRESERVE_RIGHT_FROM_LEFT : ScrollMode.PRESERVE_LEFT_FROM_RIGHT;
        } else {
            return ScrollMode.TO_FIRST_CHANGE;
        }
    }

    /**
     * Sets confirmRevertEnabled to true and creates the queue and the model before registerModel
     * runs. The model's change callback does not redraw directly: it queues applyChange with
     * refreshView through asyncExec.
     */
    protected AbstractChangesForm(ViewSession parent, ChangesWorkspace changesWorkspace, Repository repository, ViewContext fileContext, TaskDispatcher dispatcher, ErrorReporter owner, WindowContext workspace, @NotNull ActionList2 syntaxSelector, ConfigStore configStore, SubmoduleDeps viewFactory, boolean enableNavigation, ChangeSet panelFactory) {
        super(fileContext, workspace, parent, configStore);
        this.confirmRevertEnabled = true;
        this.fileContext = fileContext;
        this.dispatcher = dispatcher;
        this.workspace = changesWorkspace;
        this.owner = owner;
        this.queue = new RefreshQueue(fileContext.getExecutor(), 5);
        this.syntaxSelector = syntaxSelector;
        this.viewFactory = viewFactory;
        this.enableNavigation = enableNavigation;
        this.changesModel = InnerChangesModel.create(this.getContext(), repository, this.getViewConfig(), fileContext.getSettings().getStamp(), () -> {
            this.asyncExec(() -> {
                this.applyChange(this::refreshView, (Side2)null);
            });
        }, Tracer.active);
        this.panelFactory = panelFactory;
        this.registerModel(this.changesModel);
    }

    /**
     * Any change event, whatever its flags, triggers a full refresh.
     */
    @Override
    public void event(@NotNull Set flags) {
        this.refresh();
    }

    @Override
    protected Control createView(ColorScheme2 colors, Composite parent) {
        super.createView(colors, parent);
        Composite content = this.getContent();
        // The panel is placed in the content composite that super.createView builds, so that call
        // must come first.
        this.panel = new ChangesPanel(this.viewFactory, content, this.panelFactory);
        return content;
    }

    @Override
    protected void initState(StateRegistry state) {
        super.initState(state);
        if (this.enableNavigation) {
            // The history panel is created and registered only when navigation is enabled.
            this.historyFilter = (HistoryPanel)state.register(new HistoryPanel());
        }

    }

    @Override
    protected final void triggerSave(DiffSnapshot snapshot, @NotNull Side2 side) {
        log.info("Triggering save of " + snapshot);
        ContentSaver saver = this.changesModel.createSaver(snapshot, side);
        this.dispatcher.dispatch(new SaveTask(this, saver, side, snapshot));
    }

    @Override
    protected void clearCurrent() {
        super.clearCurrent();
        // Passing null entry and null error empties the history panel along with the current view.
        if (this.historyFilter != null) {
            this.historyFilter.show((HistoryEntry)null, (String)null);
        }

    }

    @Override
    protected void clearView() {
        // Empties the model before refreshView so the view redraws blank. Nulling the target
        // afterwards makes the next showEntry treat any node as new and release resources.
        this.changesModel.clearContents();
        this.refreshView();
        this.currentTarget = null;
    }

    @Override
    protected void updateLayout(boolean prev) {
        super.updateLayout(prev);
        // The status text follows the model after each layout change.
        this.updateStatusText(this.changesModel.getStatusText());
    }

    @Override
    protected void reload(ScrollMode preservePosition, boolean resetConfirmRevert) {
        super.reload(preservePosition, resetConfirmRevert);
        // Needs the panel, so this must not run before createView.
        this.panel.reset();
    }

    @Override
    protected void showEntry(@NotNull Object node, @NotNull ScrollMode preservePosition, @NotNull Language gitStamp, boolean resetConfirmRevert) {
        FileSource psrc = this.createSource(node);
        boolean releaseResources = this.currentTarget != node;
        this.currentTarget = node;
        ChangeSource input = this.getChanges(node);
        CacheSession cacheSession = this.changesModel.createCacheSession(input.getId(), this.getViewConfig().getKey(), this.fileContext.getSettings().getStamp());
        this.updateStatusText((String)null);
        this.queue.submit(new LoadTask(this, psrc.getPath(), this.queue, cacheSession, psrc, input, node, resetConfirmRevert, gitStamp, releaseResources, preservePosition));
    }

    @Override
    protected void refreshEntry(@NotNull Language gitStamp) {
        ModelData data = (ModelData) this.changesModel.getData();
        if (data != null) {
            if (this.currentTarget != null && !((ChangesData)data.getValue()).settings.getSnapshotStamp().equals(this.fileContext.getSettings().getStamp())) {
                this.showEntry(this.currentTarget, ScrollMode.PRESERVE, gitStamp, ((ChangesData)data.getValue()).resetConfirmRevert);
            } else {
                ChangesData refresh = (ChangesData)data.getValue();
                FileSource psrc = refresh.getInput().getSource();
                this.queue.submit(new RefreshTask(this, psrc.getPath(), this.queue, refresh, gitStamp, psrc, data));
            }
        }
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected void fillActions(@NotNull DiffSnapshot snapshot, int version, @NotNull ViewEntry entry, ActionCollector actions) {
        super.fillActions(snapshot, version, entry, actions);
        if (this.decoration != null) {
            actions.add(this.decoration);
        }

    }

    @Override
    public void disposeView() {
        super.disposeView();
        // The model is emptied after super has disposed the view.
        this.changesModel.clearContents();
    }

    @Override
    protected void createStatusArea(@NotNull Composite parent, @NotNull LayoutBuilder grid) {
        super.createStatusArea(parent, grid);
        this.toolbar = new StatusBar(com.miratra.norterex.UiDefaults.getSpacing(), parent);
        grid.newRow();
        grid.add(this.toolbar.getControl());
        this.updateStatusText(this.changesModel.getStatusText());
    }

    /**
     * Returns false only when the path equals the last one and the key is non-null and equal to
     * the last key; a null key always counts as new. On a change it records both and invalidates
     * the model. Example: the same path with a null key twice returns true and invalidates both
     * times.
     */
    protected final boolean updateTarget(@NotNull FileSource source, @Nullable Object key) {
        Path path = source.getPath();
        if (path.equals(this.lastPath) && key != null && key.equals(this.lastKey)) {
            return false;
        } else {
            this.lastPath = path;
            this.lastKey = key;
            this.changesModel.invalidate();
            return true;
        }
    }

    /**
     * Default for every node; the position is empty.
     */
    @NotNull
    protected DiffPosition findDiff(@NotNull Object node) {
        return DiffPosition.EMPTY;
    }

    /**
     * Null while the content is hidden or when canShow rejects the entry; otherwise the current
     * top line.
     */
    @Nullable
    public Integer getScrollPosition(ViewTarget entry) {
        if (!this.getContent().isVisible()) {
            return null;
        } else {
            return !this.canShow(entry) ? null : this.getTopLine();
        }
    }

    /**
     * Redraws only when the model reports that the position actually changed.
     */
    protected final void onPositionChanged(@NotNull DiffPosition position) {
        if (this.changesModel.updatePosition(position)) {
            this.applyChange(this::refreshView, (Side2)null);
        }
    }

    protected final ChangeSource getChangesFor(@NotNull DiffSnapshot entity) {
        return this.changesModel.findChanges(entity);
    }

    @NotNull
    protected Consumer<Runnable> wrapRevertAction(RelativePath path) {
        Consumer<Runnable> consumer = (action) -> {
            if (!this.confirmRevertEnabled) {
                action.run();
            } else {
                new ConfirmDialog("sgLocalChangesFormTakeBlockListenerRevertWorkingTreeFile", "Revert Working Tree File", "Do you really want to revert changes in the working tree file?", "You are about to apply lines from the Index to the working tree file '" + PathRelations.getDisplayPath(path) + "'. The modifications will be saved immediately.", "Revert", false, this.owner).open(new RevertConfirmHandler(this, action));
            }
        };
        return consumer;
    }

    protected void resetConfirmRevert() {
        this.confirmRevertEnabled = true;
    }

    public void setHistoryFilter(MenuContext source) {
        // Ignored when navigation is disabled, because there is no history panel.
        if (this.historyFilter != null) {
            this.historyFilter.setSource(source);
        }

    }

    public void setDecoration(Action2 decoration) {
        this.decoration = decoration;
    }

    @Nullable
    public ViewState getViewState() {
        if (!this.isShown()) {
            return null;
        } else {
            Object target = this.getCurrentNode();
            boolean hasModifications = target != null && this.hasChanges(target);
            return new ViewState(this.getSideState(Side2.LEFT), this.getSideState(Side2.RIGHT), hasModifications, !this.isReadOnly());
        }
    }

    /**
     * Lists the input's hunks, drops any that touch either path of the target hunk, and hands the
     * rest to the model's move step. A GraphException becomes a cancellation. Repository or I/O
     * failures are logged and reported to the model unless the token was cancelled. In both cases
     * the status text is refreshed afterwards on the UI thread, but only if the token is still
     * live and the input is still the model's current one.
     */
    private void prepareRelatedMoves(@NotNull ChangeSource input, @NotNull StageHunk target, @NotNull CancelToken cancelToken, @NotNull Repository7 config) throws CancellationException2 {
        try {
            // declares GraphException as thrown, so that the catch clause below stays valid
            if (false) {
                throw (GraphException) null;
            }
            CancellationException2.throwIfCancelled(cancelToken);
            // A side without a path is null. Removing null keeps related hunks that also lack a
            // path on that side from being filtered out.
            Set<RelativePath> targetPaths = new HashSet<>(Arrays.asList(target.leftPath, target.rightPath));
            targetPaths.remove(null);
            List<StageHunk> relatedFiles = ((List<StageHunk>)input.listHunks(config.query(2, cancelToken))).stream().filter((hm) -> {
                return !targetPaths.contains(hm.leftPath) && !targetPaths.contains(hm.rightPath);
            }).toList();
            this.changesModel.applyMove(relatedFiles, input, cancelToken, config.getConfig(), config);
        } catch (GraphException graphException) {
            throw new CancellationException2();
        } catch (RepositoryException | IOException exception) {
            // If the token was cancelled in the meantime, this throws a cancellation instead of
            // logging a warning.
            CancellationException2.throwIfCancelled(cancelToken);
            log.warn("Could not prepare related move inputs", exception);
            this.changesModel.reportMoveError(input);
        }

        this.asyncExec(() -> {
            if (!cancelToken.isCancelled() && this.changesModel.isCurrent(input)) {
                this.updateStatusText(this.changesModel.getStatusText());
            }

        });
    }

    /**
     * Must run on the UI thread, which the assert enforces. Text shows the bar at the spacing
     * size; null hides it and sets its preferred size to 0x0 so it takes no room. Does nothing
     * before createStatusArea.
     */
    private void updateStatusText(@Nullable String statusText) {
        Cleanup.assertEdt();
        if (this.toolbar != null) {
            Brush dpi = com.miratra.norterex.UiDefaults.getSpacing();
            this.toolbar.setText(statusText);
            this.toolbar.setVisible(statusText != null);
            WidgetUtil.setPreferredSize(this.toolbar.getControl(), statusText != null ? new Point(dpi.getWidth(), dpi.getHeight()) : new Point(0, 0));
            this.toolbar.getControl().requestLayout();
        }

    }

    /**
     * Forces the view visible only when there is an entry. A null entry with an error still
     * updates the panel without changing visibility.
     */
    private void pushHistoryEntry(@Nullable HistoryEntry entry, @Nullable String error) {
        if (this.historyFilter != null) {
            if (entry != null) {
                this.ensureVisible();
            }

            this.historyFilter.show(entry, error);
        }

    }

    /**
     * Runs only when the file's path differs from the last one. The action id is built from the
     * language display name in lower case, using the root locale; for example Java gives
     * changesview.syntax.java, and Language.None uses <unknown>.
     */
    private void updateSyntaxHighlighting(Object node) {
        RelativePath path = this.toRelativePath(node);
        if (!Objects.equals(path, this.lastFile)) {
            this.lastFile = path;
            Language language = this.fileContext.getSettings().getLanguage(path.getName());
            String languageName = language != Language.None ? language.getDisplayName() : "<unknown>";
            this.syntaxSelector.select("changesview.syntax." + languageName.toLowerCase(Locale.ROOT));
        }

    }

    /**
     * Clears the view, restores the panel, applies the panel's resulting state to the form, and
     * only then redraws.
     */
    private void restorePanel(PanelState state) {
        this.clearView();
        this.panel.restore(state);
        this.applyPanelState(this.panel.getState());
        this.refreshView();
    }

    @Nullable
    private static ImagePair createRelatedMoveInput(@NotNull RelativePath relativePath, @NotNull StageHunk target) throws IOException {
        if (!isImageFile(relativePath.getName())) {
            return null;
        } else {
            ImageData oldTree = readFileInput(target.leftView);
            ImageData newTree = readFileInput(target.rightView);
            return oldTree == null && newTree == null ? null : new ImagePair(oldTree, newTree, relativePath);
        }
    }

    /**
     * Entries must be separated by exactly a comma and a space. The lowercased extension is
     * compared as it is, so configured entries have to be lower case to match.
     */
    private static boolean isImageFile(String path) {
        String ext = NameUtils.getExtension(path.toLowerCase(Locale.ROOT));
        if (ext == null) {
            return false;
        } else {
            String[] supported = imageExtensionsProp.getString().split(", ");

            for (String e : supported) {
                if (ext.equals(e)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Nullable
    private static ImageData readFileInput(@Nullable StreamSource inputStreamable) throws IOException {
        return inputStreamable == null ? null : (ImageData)inputStreamable.withStream(ImageData::read);
    }
}
