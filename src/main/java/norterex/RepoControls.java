/*
 * Builds one repository tab and keeps its panes in step: the branch list, refs, stashes, reflog,
 * history graph, commit files, diffs, working-tree files, commit message and the agent panels, all
 * fed by one ModelRepository and tied to the window's StateProvider. A new model arrives in
 * onModelChanged, which passes it to every list pane and rebuilds the selection while busyCount is
 * raised, so that the panes' own listeners return early. When the user changes a selection, the
 * pane's listener updates the selection controller and then calls stateProvider.update. The state
 * provider's listener, onSelectionChanged, then reaches setMode, which swaps the layout and moves
 * the focus. Most of this runs only after setActive(true). close sets disposed before tearing
 * down, so callbacks that arrive late from the monitors are dropped.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepoControls implements TabControls {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.stdRepoControls");

    /**
     * Identity token for this tab. commandState compares it with the state provider's current
     * listeners, so this tab's commands are enabled only while it is the current tab, and
     * onSelectionChanged checks it in verify mode.
     */
    final RepoListeners state = new RepoListeners();
    /**
     * Collects the agent controller's actions, the open-in-browser action, both sets of detail
     * actions and the commit actions during construction; registerMenuActions passes each of them
     * to the accelerator registry.
     */
    private final List<Action2> registered = new ArrayList<>();
    private final PathChange repo;

    final ViewLayout config;
    private final ExecutionContext watcher;

    private final StashRewordingService bindings;

    // Overview panels
    private final BranchListPanel localPanel;
    private final RefsPanel remotePanel;
    private final StashesPanel stashesPanel;
    private final ReflogPanel reflogPanel;

    private final AgentPanelController commitView;
    @NotNull
    private final AgentSession2 detailView;

    private final FilePanel workingTree;
    private final InfoPanel infoPanel;
    // the info pane's state: the kinds of working-tree files its check boxes show
    private final WorkingTreeFilter infoState;
    final HistoryPanel graph;

    private final CommitFilesPanel fileGraph;

    private final SearchModel searcher;

    @NotNull
    private final AppContext env;
    private final StateProvider stateProvider;
    private final ViewUpdater diffView;
    private final WtSelection wtSelection;
    private final WtCommitPanel commitDetails;
    private final FileDetails fileDetails;
    final FileTreeView fileTree;
    final CloneTask cloneTask;
    final ModelRepository snapshot;
    final TreeHolder actionHandler;
    final OutputListener actions;
    final CommitFilesUpdater refresher;
    private final ModeSelectionController selection = new ModeSelectionController();
    private final Consumer repoListener;
    @NotNull
    private final WorktreeManager uiContext;
    @NotNull
    private final NotificationIcon taskRunner;
    private final StateChangeListener onSelectionChanged;
    private final RefreshQueue monitor;
    private final TreeListener treeListener;
    private final WorkTreeMonitor fileMonitor;
    private final RepoBinder commandStack;

    /**
     * Changed only through setActive, which requires a real toggle; most pane listeners and
     * updateAgent do nothing while it is false.
     */
    boolean active;
    /**
     * Set first in close; volatile so that the disposed suppliers given to Jobs, ExecutionContext
     * and AgentPanelController see it from any thread.
     */
    volatile boolean disposed;
    /**
     * The mode the layout currently shows. It can differ from stateProvider.getMode():
     * onSelectionChanged compares the two, and only setMode changes this field.
     */
    private ViewType mode = ViewType.history;
    // greater than zero while the panels are updated from here, so their listeners ignore the changes
    private int busyCount;
    /**
     * Null for a repository opened as it is. When set, the file monitor is not started, activation
     * does not initialize the model, and updateModel hands the state provider a null model.
     */
    @Nullable
    OpenKind openKind;
    /**
     * Consulted by isReady only when openKind is set; a tab with a null openKind counts as ready
     * regardless.
     */
    boolean ready;

    /**
     * Builds the panes first and attaches their listeners afterwards; onSelectionChanged is
     * registered with the state provider as one of the last steps. Nothing is handed to the layout
     * until setActive(true).
     */
    public RepoControls(
            PathChange repoChange,
            @Nullable OpenKind openKind,
            ViewLayout layout,
            AppContext env,
            StandardView view,
            StateProvider stateProvider,
            MenuBuilder menuBuilder,
            @NotNull WorktreeManager worktreeManager,
            @NotNull RepoScope scope,
            @NotNull RepoService repoService,
            ConnectorColors connectorColors,
            ColorLookup colorLookup,
            @NotNull CommitLoader theme,
            @NotNull CiService prefs,
            @NotNull NotificationIcon notificationIcon) {
        this.repo = repoChange;
        this.openKind = openKind;
        this.config = layout;
        this.env = env;
        this.stateProvider = stateProvider;
        this.uiContext = worktreeManager;
        this.taskRunner = notificationIcon;
        this.repoListener = view.getTabSelector();

        ErrorReporter errorReporter = view.getErrorReporter();
        actions = new OutputForwarder(this, layout);

        fileTree = new FileTreeView(layout.getStatusBarPanel(), errorReporter);
        ControlTarget controlTarget = new ControlTarget(view, errorReporter);
        // One refresh queue is shared by the tree listener, the model, the file details and the
        // diff view, so close can cancel all their pending work with monitor.cancel().
        this.monitor = new RefreshQueue(env.getExecutor());
        // The supplier reports whether this tab has been closed; close later calls Jobs.cleanup.
        Jobs.register(monitor, () -> disposed);
        this.treeListener = new TreeListener(fileTree.getTreeModel(), monitor, repoService, env.getWorkingTreeSettings(), controlTarget);
        // the work tree changed outside: the model refreshes, and with it the working-tree files
        this.fileMonitor = new WorkTreeMonitor(worktreeManager.getFileMonitor(), env.getExecutor());
        this.fileMonitor.addListener(() -> {
            // The monitor can still report a change after close, so the listener checks the flag
            // first.
            if (!disposed) {
                refreshSilently();
            }
        });
        // Only a repository opened as it is gets watched; a tab that is initing or cloning starts
        // without a file monitor.
        if (openKind == null) {
            this.fileMonitor.watch(repoChange.getSource());
        }
        fileTree.getTreeModel().addListener(() -> {
            // The tab is marked when at least one listed file is neither untracked nor ignored.
            // For example, a tree holding only one untracked file gives false, while one modified
            // tracked file gives true. The tab selector is told only when setMarked returns true.
            if (repo.setMarked(fileTree.getTreeModel().getFiles().stream().anyMatch(file -> !file.isUntracked() && !file.isIgnored()))) {
                repoListener.accept(repo);
            }
        });

        ConfigStore configStore = env.getConfigStore();
        RefFilter refFilter = new RefFilter(configStore);
        WorkflowManager workflowManager = new WorkflowManager(env.getWorkflowSettings(), env.getNotesStore(), Cleanup::assertEdt);
        // Created before the model, which receives it as one of its constructor arguments.
        commandStack = createRepoBinder();

        this.snapshot = new ModelRepository(repoChange, env, this.monitor, theme, prefs,
                env.getExecutor(),
                this.uiContext, workflowManager, commandStack, controlTarget, errorReporter);
        // Every model change reaches onModelChanged, which returns at once once the tab is
        // disposed.
        this.snapshot.addListener((model, revelation, reveal) -> onModelChanged(model, revelation, reveal));

        // True only while this tab's listener token is the state provider's current one; the graph
        // and both branch panes use it.
        CommandState commandState = () -> stateProvider.isCurrent(state);

        RepoLayoutFactory layoutFactory = new RepoLayoutFactory();

        CommitAnnotator.install(workflowManager, new GitContext(env, repoService.getGitExecutable(), new WorkPath(repoChange.getSource()), errorReporter), errorReporter);
        this.graph = new HistoryPanel(
                snapshot,
                layoutFactory.createLayout(layout.getGraphPanel()),
                stateProvider,
                refFilter,
                selection,
                env,
                commandState,
                colorLookup,
                errorReporter);
        graph.setContextMenu(menuBuilder.getEventSource());

        // Among its callbacks, the focus check answers true only when the layout mode and the
        // selection mode are both agentCompact and the graph has focus.
        this.detailView = new AgentSession2(env, repoChange.getSource(), layout.getCompactAgentPanel(), env.getAgentEnvironment().getConfiguration(),
                            commitId -> revealCommit(commitId, false), () -> stateProvider.setMode(ViewType.agentCompact, null),
                            this::attachAgentSession, (Consumer<BranchRef2>) ref -> graph.selectRef(ref),
                            () -> mode == ViewType.agentCompact && selection.getMode() == ViewType.agentCompact && graph.hasFocus(),
                            commitId -> graph.select(Set.of(new CommitKey(commitId))),
                            this.uiContext,
                            this::refreshSilently, this::updateAgent,
                            errorReporter);

        this.commitView = new AgentPanelController(env, repoChange.getSource(), stateProvider, env.getDateFormatProvider(),
                                           layout.getAgentPanel(), layout.getAgentControlPanel(), detailView, workflowManager,
                                           this.uiContext, () -> stateProvider.setMode(
                                                   ViewType.agentFull, null),
                                           commitId -> revealCommit(commitId, false),
                                           (Consumer<NewConversationSelection>) this::showNewConversation,
                                           () -> snapshot.getModel().getRepoInfo(), () -> active,
                                           () -> disposed, this::refreshSilently, this::updateAgent, errorReporter,
                                           menuBuilder.getAgentMenu(), layout.getAgentFooterParent());
        // The agent controller's actions join the list that registerMenuActions registers for
        // accelerators.
        registered.addAll(commitView.getActions());

        actionHandler = new TreeHolder(env, controlTarget, actions);

        // When a conversation changes, the model is refreshed silently; the disposed supplier lets
        // the context ignore work that finishes after close.
        watcher = new ExecutionContext(repoService, env, (Consumer<ConversationRef>) conversation -> refreshSilently(),
                () -> disposed, errorReporter);
        EditorActions.register(conversation -> refreshSilently(), watcher);
        EditorHost host = new EditorHost(this, workflowManager, env);
        this.bindings = StashRewordingService.create(host, watcher);
        CommitAnnotator commitAnnotator = CommitAnnotator.create(host, watcher, actionHandler);

        // Set only after the graph exists, since the adapter wraps that graph.
        watcher.setHistoryAccess(createHistoryAccess(graph));

        graph.setRevealHandler(new RevealHandler(menuBuilder.createRevealAction((BiConsumer<RepoEvent, ActionContext>) (event, context) -> {
            // The commits come from the selected rows in their list order. Annotation happens only
            // when the event yields a reveal target and no branch is shown; the commits are then
            // opened in the agent view in either case, with the branch name or null.
            HistoryUi commitLog = event.getCommitLog();
            List<CommitEntry> commits = commitLog.getSelectedRows().stream().map(row -> row.getCommit()).collect(Collectors.toList());
            BranchSnapshot branch = commitLog.getBranch();

            RevealTarget target = RevealTarget.from(event);
            if (target != null && branch == null) {
                commitAnnotator.annotate(commits, target, context);
            }

            commitView.openCommits(commits, branch != null ? branch.getName() : null, context);
        }, graph::canReveal)));

        Action2 openRefInBrowserAction = menuBuilder.createAction(ActionIds.stdProviderOpenRefInBrowser);
        graph.addAction(openRefInBrowserAction);
        registered.add(openRefInBrowserAction);

        FileFilterSettings fileFilterSettings = env.getFileFilterSettings();
        fileGraph = new CommitFilesPanel(layout.getGraphFilesPanel(), fileFilterSettings, configStore);
        fileGraph.setDefaultAction(menuBuilder.getEventSource().getAction(ActionIds.showChanges));
        fileGraph.setRevealHandler(new RevealHandler(menuBuilder.createRevealAction((BiConsumer<RepoEvent, ActionContext>) (event, context) -> {
            // Works only on a single focused commit; when the helper yields null, the action does
            // nothing, and files are annotated only when a reveal target exists.
            CommitEntry commit = CollectionHelper.single(event.getCommitLog().getFocusedRows(),
                    (Function<GraphRow, CommitEntry>) row -> row.getCommit());

            if (commit == null)
                return;

            List files = event.getFiles().getSelected().stream().map(file -> file.getPath()).toList();
            RevealTarget target = RevealTarget.from(event);
            if (target != null) {
                commitAnnotator.annotateFiles(commit, files, target, context);
            }
        })), menuBuilder.getGraphFilesMenu());

        this.searcher = new SearchModel(layoutFactory.createLayout(layout.getGraphCommitPanel()), env, new RepoControlsHelper(this));

        graph.setOpenHandlers((Consumer<BranchRef2>) ref -> {
            // All three open handlers need both a current event and a window. The branch handler
            // opens only local or remote branches, so any other kind of ref is ignored.
            RepoEvent event = stateProvider.getEvent();
            AbstractWindow window = stateProvider.getWindow();
            if (event != null && window != null) {
                if (ref.isLocalBranch() || ref.isRemoteBranch()) {
                    OutputOpener.open(ref, event.getRepository(), view.getShell(), window, env, errorReporter);
                }
            }
        }, (Consumer<CommitId>) commitId -> {
            RepoEvent event = stateProvider.getEvent();
            AbstractWindow window = stateProvider.getWindow();
            if (event != null && window != null) {
                OutputOpener.open(commitId, event.getRepository(), view.getShell(), window, env, errorReporter);
            }
        }, (Consumer<SubmoduleRef>) submodule -> {
            RepoEvent event = stateProvider.getEvent();
            AbstractWindow window = stateProvider.getWindow();
            if (event != null && window != null) {
                SubmoduleOpener.open(submodule, event.getRepository(), view.createOpenSubmoduleHandler(), errorReporter);
            }
        });

        NoteReadState noteReadState = new NoteReadState(env.getNotesStore());
        graph.setWorkflowHandler((Consumer<WorkflowScope>) scopeItem -> {
            // Commits that the graph does not show are ignored before the read state is toggled.
            if (!graph.isCommitVisible(scopeItem))
                return;

            RepoEvent event = stateProvider.getEvent();
            AbstractWindow window = stateProvider.getWindow();
            if (event != null && window != null) {
                if (noteReadState.canToggleRead(scopeItem)) {
                    noteReadState.toggleRead(scopeItem, event.getRepository(),
                            new GitContext(env, repoService.getGitExecutable(), event.getRepository(), errorReporter));
                }
            }
        });

        /* Local */

        DisplaySettings displaySettings = env.getDisplaySettings();
        ItemLookup refLookup = CleanCheckSupport::checkClean;
        localPanel = new BranchListPanel(selection, connectorColors, colorLookup, displaySettings, env.getBranchViewOptions(),
                env.getPreferences(), worktreeManager, layout.getHistoryPanel());
        localPanel.attachHandlers(new ItemExecutor(localPanel.getControl(), env, refLookup), (Consumer<CommitId>) graph::revealCommit, stateProvider,
                     commandState);

        /* Remote */

        remotePanel = new RefsPanel(selection, connectorColors, refFilter, worktreeManager,
                colorLookup, configStore, layout.getRefsPanel());
        remotePanel.bindSelection(new ItemExecutor(remotePanel.getControl(), env, refLookup), (Consumer<CommitId>) graph::revealCommit,
                      stateProvider, commandState);

        /* Stashes */

        stashesPanel = new StashesPanel(layout.getStashesPanel(), env);

        /* Reflog */

        reflogPanel = new ReflogPanel(env.getDateFormatProvider(), configStore, layout.getReflogPanel());

        /* Working tree */

        wtSelection = new WtSelection();

        // The same filter object is stored in infoState and shared by the files pane and the info
        // panel, so toggling a kind in the sidebar changes what the files pane lists.
        WorkingTreeFilter workingTreeFilter = infoState = new WorkingTreeFilter(env.getWorkingTreeSettings(), configStore);
        workingTree = new FilePanel(layoutFactory.createLayout(layout.getWtFilesPanel()), fileFilterSettings, workingTreeFilter,
                wtSelection);
        workingTree.setModel(fileTree.getTreeModel());
        workingTree.addActions(menuBuilder.getWtPrimaryAction(), menuBuilder.getWtPrimaryMenu());
        workingTree.addActions(menuBuilder.getWtSecondaryAction(), menuBuilder.getWtSecondaryMenu());
        // the repository's submodules: the button's drop-down opens one in a tab of its own (modified ones marked *)
        SubmoduleStatusMenu submodules = new SubmoduleStatusMenu((repository, path) -> {
            // Without a current event there is no repository to resolve the relative path against,
            // and nothing opens.
            RepoEvent event = stateProvider.getEvent();
            if (event != null) {
                // known to the program as a repository of its own, the window opens it in a tab of its own (as Open Submodule)
                RepositoryLoader.load(RelativePath.resolveIn(event.getRepository().getPath(), path), env.getState().getRepoMap());
                SubmoduleOpener.open(new SubmoduleRef(path), event.getRepository(), view.createOpenSubmoduleHandler(), errorReporter);
            }
        }, stateProvider);
        submodules.setText("Submodules");
        submodules.setChangeListener(() -> {
            // the shown tab's submodules as they are now, then the drop-down at the pointer
            submodules.stateChanged();
            org.eclipse.swt.graphics.Point at = workingTree.getControl().getDisplay().getCursorLocation();
            ContextMenus.show(submodules::fillMenu, at.x, at.y, workingTree.getControl());
        });
        workingTree.addActions(submodules, submodules);
        // When the files pane is disposed, the submodule menu is taken off the state provider's
        // listeners.
        workingTree.getControl().addListener(org.eclipse.swt.SWT.Dispose, e -> stateProvider.removeListener(submodules));
        // a window closed with its tabs open doesn't close them: the file monitor stops with the tab's panes
        workingTree.getControl().addListener(org.eclipse.swt.SWT.Dispose, e -> fileMonitor.dispose());
        workingTree.setContextMenu(menuBuilder.getEventSource());
        // Records that the files side was used last; focusWorkingTree reads it when no sub view is
        // named.
        workingTree.addFocusListener(() -> wtSelection.selectFiles());

        infoPanel = new InfoPanel(layout.getDirPanel(), workingTreeFilter, (filter, show, enabled) -> {
            // The filter is applied first. When the kind just enabled is a scanned one, a scan of
            // the current head follows, so the files it needs are found.
            workingTree.applyFilter(filter, show, enabled);
            if (show.isScanned() && enabled) {
                treeListener.scan(snapshot.getModel().getRepoInfo());
            }
        });
        infoPanel.setActions(menuBuilder.getInfoAction(), menuBuilder.getInfoMenu());

        /* Details */

        commitDetails = new WtCommitPanel(layoutFactory.createLayout(layout.getWtCommitPanel()), stateProvider);
        // the message is spell checked with the dictionary the preferences name
        SpellChecker.install(commitDetails.getMessageControl(), env.getConfig().getSpellCheckSettings(), env.getDataDirectory(), view.getErrorReporter());
        // Focusing the message marks the commit side as the last used and clears the files
        // selection, so the two sides never both look selected.
        commitDetails.addFocusListener(() -> {
            wtSelection.selectCommit();
            workingTree.clearSelection();
        });

        fileDetails = new FileDetails(repoService, () -> snapshot.getModel().getRepoInfo(), monitor, controlTarget, layout.getWtChangesPanel());
        Collection<Action2> collection = menuBuilder.createDetailsActions(fileDetails, errorReporter);
        // Shared actions are added to both the files pane and the commit panel; every action in
        // the collection is registered below either way.
        collection.forEach((Consumer<Action2>) action -> {
            if (menuBuilder.isSharedAction(action)) {
                workingTree.addAction(action);
                commitDetails.addAction(action);
            }
        });
        registered.addAll(collection);
        registered.addAll(menuBuilder.createCommitActions(commitDetails));
        // the AI button composes the message from the staged changes
        new CommitMessageAiButton(commitDetails, env, () -> snapshot.getModel().getRepoInfo(), errorReporter);
        fileDetails.setContextMenu(menuBuilder.getEventSource());

        /* Diff view */

        this.diffView = new ViewUpdater(repoService, monitor, controlTarget, layout.getGraphChangesPanel());

        this.refresher = new CommitFilesUpdater(fileGraph, searcher, diffView, env, controlTarget);

        graph.addRefreshListener(() -> {
            // Returns while a refresh that this class started is running; otherwise the reveal is
            // cleared and the commit-files pane follows the graph's selected rows.
            if (busyCount > 0)
                return;

            clearReveal();
            updateCommitFiles(false);

            if (active) {
                // The mode state is captured before and after refreshSelection. The stashes pane
                // is refreshed only when the branch set changed; for example, moving from one
                // commit to another on the same branch leaves it untouched.
                ModeState modeState = selection.getModeState();
                refreshSelection(true);
                graph.applySelection();

                ModeState newModeState = selection.getModeState();
                if (!Objects.equals(modeState.getBranches(), newModeState.getBranches())) {
                    updateStashes();
                }

                stateProvider.update();
            }
        });
        // The diff view's shared actions go to the graph and the commit-files pane, as the working
        // tree's did for its two panes.
        Collection<Action2> collection1 = menuBuilder.createDetailsActions(diffView, errorReporter);
        collection1.forEach((Consumer<Action2>) action -> {
            if (menuBuilder.isSharedAction(action)) {
                graph.addAction(action);
                fileGraph.addAction(action);
            }
        });
        registered.addAll(collection1);
        // Called once all of the constructor's collected actions are in the list.
        registerMenuActions();

        // Exists only for a cloning tab; setCloneProgress and startClone use it.
        this.cloneTask = openKind == OpenKind.cloning
                ? new CloneTask(repoChange, layout.getCloningPanel(), env.getExecutor(), controlTarget)
                : null;

        localPanel.addRefreshListener(() -> {
            if (busyCount > 0)
                return;

            if (!active)
                return;

            // The empty set can never match the newly resolved focus in restoreSelection, so the
            // graph selection always follows the branch list's new focus.
            restoreSelection(Collections.emptySet());
            refreshSelection(false);
            stateProvider.update();
        });

        remotePanel.addRefreshListener(() -> {
            if (busyCount > 0)
                return;

            if (active) {
                // Same order as the branch list's listener: the focus is pushed to the graph, the
                // selection recomputed, then the window updated.
                restoreSelection(Collections.emptySet());
                refreshSelection(false);
                stateProvider.update();
            }
        });

        stashesPanel.addSelectionListener(() -> {
            if (busyCount > 0)
                return;

            if (active) {
                // A stash selection moves the graph's selection through the same three steps.
                restoreSelection(Collections.emptySet());
                refreshSelection(false);
                stateProvider.update();
            }
        });

        reflogPanel.setEmptyAction(() -> {
            if (busyCount > 0)
                return;

            if (active) {
                // The reflog pane's action runs the same three steps.
                restoreSelection(Collections.emptySet());
                refreshSelection(false);
                stateProvider.update();
            }
        });

        workingTree.addSelectionListener(() -> {
            if (busyCount > 0)
                return;

            // The commit panel and file details follow the files pane even in an inactive tab;
            // only the window update waits for activation.
            updateWorkingTreeDetails();
            if (active) {
                stateProvider.update();
            }
        });

        fileGraph.addChangeListener(() -> {
            if (busyCount > 0)
                return;

            // The diff view follows the commit-files selection; the window is updated only while
            // active.
            updateFileDetails();
            if (active) {
                stateProvider.update();
            }
        });

        // Runs whenever the state provider reports a change, and returns at once unless this tab
        // is active.
        this.onSelectionChanged = () -> {
            if (!active) {
                return;
            }

            if (DebugMode.isVerify()) {
                Check.check(stateProvider.getListeners() == state);
            }

            ViewType requestedMode = stateProvider.getMode();
            // When the selection resolves to a mode other than the one requested, it is set to the
            // requested mode. If it still resolves differently, for instance an agent mode while
            // agent mode is off, the state provider gets the mode the selection settled on and
            // this pass stops.
            if (commitView.resolveViewMode(selection) != requestedMode) {
                // the selection takes the requested mode; an agent view with agent mode off falls back to the history
                selection.setMode(requestedMode, selection.getSelectedNode());
                if (commitView.resolveViewMode(selection) != requestedMode) {
                    stateProvider.setMode(selection.getMode(), stateProvider.getSub());
                    return;
                }
            }
            // The reveal target and the commit panel's selection are updated before the mode check
            // below, so they stay current even when the mode change is held back.
            ViewState viewState = stateProvider.getViewState();
            RevealTarget target = RevealTarget.from(viewState.event);
            watcher.setRevealTarget(target);
            commitDetails.setSelection(viewState.event, viewState.details);
            // A request for agentCompact while the layout shows history, refs, stashes or reflog
            // and the graph lacks focus is not applied. For example, with mode history and the
            // branch list focused, the layout stays on history.
            if (stateProvider.getMode() == ViewType.agentCompact && mode != ViewType.agentCompact && mode != ViewType.wt && mode != ViewType.agentFull
                    && !graph.hasFocus()) {
                return;
            }

            setMode(stateProvider.getMode(), stateProvider.getSub());
            graph.updateDetails();
        };
        // Registered last, after every pane exists that its body touches.
        stateProvider.addListener(onSelectionChanged);

        // A double-click in the branch list goes through the listener adapter; the list's menu
        // gets the branch-open action.
        localPanel.setDoubleClickHandler(new RepoListenerAdapter(this, menuBuilder));
        localPanel.updateItems(BranchListMenu.create(env, menuBuilder, stateProvider, localPanel,
                        new GitContext(env, repoService.getGitExecutable(), new WorkPath(repoChange.getSource()), errorReporter)),
                List.of(menuBuilder.createBranchOpenAction((BiConsumer<RepoEvent, ActionContext>) this::openSelectedRef)));

        // Leaving the refs pane sends the focus to the graph.
        remotePanel.setLeaveHandler(() -> graph.setFocus());

        remotePanel.setMenu(menuBuilder.createActionGroup(ActionIds.refsDefault));
        remotePanel.setContextMenu(menuBuilder.getRefsMenu(),
                List.of(menuBuilder.createRefOpenAction((BiConsumer<RepoEvent, ActionContext>) this::openSelectedRef)));

        /* Stashes */

        Action2 stashesDefaultAction = menuBuilder.getEventSource().getAction(ActionIds.stashesDefault);
        // The stashes pane gets a default action only if the event source defines one.
        if (stashesDefaultAction != null) {
            stashesPanel.setDefaultAction(stashesDefaultAction);
        }
        stashesPanel.setMenu(menuBuilder.getStashesMenu());
    }

    @NotNull
    public StashRewordingService getBindings() {
        return bindings;
    }

    public RepoListeners getState() {
        return state;
    }

    public void close() {
        // Set before anything is torn down, so model, monitor and agent callbacks that arrive
        // during teardown see the tab as gone.
        disposed = true;
        // The listener is removed before deactivation, so deactivating cannot reach
        // onSelectionChanged.
        stateProvider.removeListener(onSelectionChanged);
        if (active) {
            // the window's actions no longer run on the closed tab's selection
            stateProvider.deactivate();
        }

        // Background sources stop first: the binder, model, refresh queue, file monitor and
        // execution context, then the commit-files updater; the panes are disposed afterwards.
        commandStack.dispose();
        snapshot.dispose();
        monitor.cancel();
        fileMonitor.dispose();
        watcher.dispose();
        refresher.reset();

        graph.dispose();
        fileGraph.dispose();
        searcher.dispose();
        diffView.dispose();

        workingTree.dispose();
        infoPanel.dispose();

        commitDetails.dispose();
        fileDetails.dispose();

        localPanel.dispose();
        remotePanel.clear();

        stashesPanel.dispose();

        reflogPanel.reset();

        commitView.dispose();
        detailView.dispose();

        fileTree.dispose();

        if (cloneTask != null) {
            cloneTask.dispose();
        }

        selection.clear();
        // Last step, after every pane and the selection are gone; it pairs with the Jobs.register
        // call in the constructor.
        Jobs.cleanup();
    }

    public PathChange getRepo() {
        return repo;
    }

    public RepoModel getSnapshot() {
        return snapshot.getModel();
    }

    public void setActive(boolean active) {
        // Fails when the flag would not change, so activating twice in a row is rejected.
        Check.check(active != this.active);
        this.active = active;
        if (!active) {
            // Deactivating resets all four sash sets to the NONE weights and clears the window's
            // hold on this tab's selection.
            LayoutWeights weights = LayoutWeights.NONE;
            config.resetSashes(weights, weights, weights, weights);
            stateProvider.deactivate();
            return;
        }

        // The mode is resolved from the selection before the controls reach the layout, so
        // setViews and applyPreferredMode start from it.
        mode = commitView.resolveViewMode(selection);
        config.setAgentEnabled(env.getAgentEnvironment().getConfiguration().isAgentModeEnabled());

        config.setViews(localPanel.getControl(), remotePanel.getControl(), stashesPanel.getControl(), reflogPanel.getControl(),
                 commitView.getControl(), commitView.getStatusControl(),
                detailView.getControl(), graph.getControl(), searcher.getControl(), fileGraph.getControl(),
                diffView.getControl(), workingTree.getControl(), infoPanel.getControl(), commitDetails.getControl(),
                fileDetails.getControl(), fileTree.getControl(), cloneTask != null ? cloneTask.getControl() : null,
                selection.getMode(), openKind);
        config.setFilters(localPanel.createContextMenu(), remotePanel.createMenu(), reflogPanel.getShowIntermediateMenu(), commitView.getToolbar());

        // The model is read before applyPreferredMode and handed to the state provider after
        // activation and focusing.
        RepoModel model = snapshot.getModel();
        applyPreferredMode();
        stateProvider.activate(this, selection);

        focus((ViewSub) null);
        updateModel(model);
        updateAgent();
        // the window's mode buttons and actions read the shown tab's mode and selection
        stateProvider.setMode(mode, null);

        if (openKind == null) {
            // the sidebar's boxes and the files listed follow the shared settings, toggled meanwhile in another tab
            for (WorkingTreeSettings.Shown kind : WorkingTreeSettings.Shown.values()) {
                infoPanel.setShown(kind, infoState.isShown(kind));
            }
            // Only a repository opened as it is loads its model here; the callback opens reviews
            // for the head once the model is loaded.
            snapshot.initialize(createModelLoadedCallback());
        }
    }

    public void refresh(boolean full, @NotNull Collection collection, RefreshScope scope) {
        // Passes straight to the model, whose listener then runs onModelChanged.
        snapshot.refresh(full, collection, scope);
    }

    public void reloadLists() {
        // Raised so that the graph and branch panes' listeners ignore the changes that the reload
        // causes.
        busyCount++;
        try {
            graph.reload();
            localPanel.setRepositoryState(snapshot.getModel());
            remotePanel.setSnapshot(snapshot.getModel());
        } finally {
            busyCount--;
        }
    }

    public TreeHolder getActionHandler() {
        return actionHandler;
    }

    public OutputListener getActions() {
        return actions;
    }

    /** Puts the focus into a filter field of the shown view: the files pane's (the working tree's or the commit's), else the graph's commit filter. */
    void focusFilter(boolean files) {
        // The working tree's own search field is used only in the wt mode; for files in any other
        // mode the commit-files pane's field takes the focus.
        if (files && mode == ViewType.wt) {
            workingTree.focusSearch();
        } else if (files) {
            fileGraph.focusSearch();
        } else {
            graph.graphPane.getComponent().setFocus();
        }
    }

    /** Shows the branch list with the branches selected (Branch > Select Obsolete Branches). */
    void selectBranches(@NotNull Set<BranchRef2> refs) {
        // The mode is left as it is in history and agentCompact; any other mode is switched to
        // history before the branches are selected.
        if (mode != ViewType.history && mode != ViewType.agentCompact) {
            stateProvider.setMode(ViewType.history, null);
        }
        localPanel.selectBranches(refs);
    }

    public void focusDefault() {
        focus((ViewSub) null);
    }

    public void showWorkingTree() {
        // Switches the window to the working-tree mode, then puts the focus in the commit message.
        stateProvider.setMode(ViewType.wt, null);
        commitDetails.setFocus();
    }

    public HistoryUi getGraphState() {
        return graph.getState();
    }

    @NotNull
    WorkflowState getWorkflowState(@NotNull WorkflowScope scope) {
        return graph.getWorkflowState(scope);
    }

    public FilesSelection getFileGraphState() {
        return fileGraph.getSelection();
    }

    public SelectionUi getLocalModel() {
        return localPanel.getModel();
    }

    public BranchSelection getLocalView() {
        return localPanel.getSelectionSummary();
    }

    /** The changes pane of the history views (the commit-files pane's selected file) and of Local Files. */
    ViewUpdater getGraphChanges() {
        return diffView;
    }

    FileDetails getWtChanges() {
        return fileDetails;
    }

    public SelectionUi getRemoteModel() {
        return remotePanel.getModel();
    }

    public BranchSelection getRemoteView() {
        return remotePanel.collectSelection();
    }

    public ModeState getSelection() {
        return selection.getModeState();
    }

    public RefSelection getStashModel() {
        return reflogPanel.getRefs();
    }

    /** The stashes selected in the stashes pane (the window's stash actions run on them). */
    @NotNull
    public StashSelection getStashSelection() {
        return stashesPanel.getModel();
    }

    /** Shows or hides a kind of files in the working-tree files pane, as the sidebar's check box does (View menu). */
    void setShown(@NotNull WorkingTreeSettings.Shown shown, boolean enabled) {
        infoPanel.setShown(shown, enabled);
    }

    /** Lists the working-tree files again as the settings say now (View > Separate Working Tree and Index). */
    void refreshFiles() {
        workingTree.refresh();
    }

    @Nullable
    public WorkingTreeFilter getInfoState() {
        return infoState;
    }

    public FileViewState getWorkingTreeState() {
        return workingTree.getState();
    }

    @NotNull
    public WorktreeManager getUiContext() {
        return uiContext;
    }

    public void clearReveal() {
        graph.clearReveal();
    }

    @NotNull
    public AgentPanelController getCommitView() {
        return commitView;
    }

    public void revealCommit(@Nullable CommitId commitId, boolean allowAllBranchesAndTags) {
        // A null id becomes an empty set.
        revealCommits(commitId != null ? Set.of(commitId) : Set.of(), allowAllBranchesAndTags);
    }

    public void revealCommits(@NotNull Set set, boolean allowAllBranchesAndTags) {
        // Must run on the UI thread.
        Cleanup.assertEdt();

        LOG.debug("Reveal commits: " + set + ", allowAllBranchesAndTags: " + allowAllBranchesAndTags);
        ViewType currentMode = stateProvider.getMode();

        // History and agentCompact are kept as they are, and refs is kept only when
        // allowAllBranchesAndTags is true. For example, refs with false switches to history, while
        // refs with true stays; wt always switches.
        if (currentMode != ViewType.history && currentMode != ViewType.agentCompact
                && (!allowAllBranchesAndTags || currentMode != ViewType.refs)) {
            LOG.debug("Set mode to history");
            stateProvider.setMode(ViewType.history, null);
        }

        // Before the graph is ready the request is queued on the model as a PendingReveal that
        // keeps this set and flag.
        if (!graph.isReady()) {
            LOG.debug("Postponing revelation of commits " + set);
            PendingReveal pendingReveal = new PendingReveal(this, set, allowAllBranchesAndTags);
            snapshot.addPendingReveal(pendingReveal);
            return;
        }
        graph.revealCommits(set);
    }

    public void revealRef(@NotNull BranchRef2 ref) {
        // A local branch outside the refs mode is looked up in the branch list first; any other
        // case tries the refs pane first. Whichever pane's select returns false, the other is
        // tried, and each is given the mode it would switch to.
        if (mode != ViewType.refs && ref.isLocalBranch()) {
            if (!localPanel.selectBranch(ref, () -> setMode(ViewType.history, null))) {
                remotePanel.selectRef(ref, () -> setMode(ViewType.refs, null));
            }
        } else {
            if (!remotePanel.selectRef(ref, () -> setMode(ViewType.refs, null))) {
                localPanel.selectBranch(ref, () -> setMode(ViewType.history, null));
            }
        }
    }

    public InitOperation createInitOperation(@NotNull Runnable runnable) {
        // The task gets this tab both as the controls and as its last argument, with
        // OpenKind.initing.
        return new InitTask(this, OpenKind.initing, runnable, this);
    }

    public CloneOperation createCloneOperation(@NotNull Runnable runnable) {
        // Starting the operation runs startClone with no progress sink.
        return new ForwardingPanel(this, () -> startClone(ProgressSink.NONE), runnable, this);
    }

    /** The listener hears how the tab's clone ended (CloneHandler.attachListener). */
    public void setCloneProgress(@NotNull TaskListener listener) {
        // Only a cloning tab has a clone task to take the listener.
        cloneTask.setListener(listener);
    }

    public void startClone(@NotNull ProgressSink progress) {
        cloneTask.start(progress);
    }

    @Nullable
    public Integer getWorkingTreeDetailsLine(@NotNull TreeKey key) {
        return fileDetails.findLine(key);
    }

    @Nullable
    public Integer getGraphDetailsLine(@NotNull TreeKey key) {
        return diffView.findLine(key);
    }

    public boolean isReady(boolean pending) {
        // For example, a cloning tab with ready true and pending false is ready; the same tab with
        // pending true is not; a tab with a null openKind is always ready.
        return openKind == null || (ready && !pending);
    }

    public boolean isFileGraphFocused() {
        return fileGraph.hasFocus();
    }

    public void registerMenuActions() {
        // Each collected action is passed to the accelerator registry in list order.
        AcceleratorRegistry menuDelegate = env.getAccelerators();
        for (Action2 action : registered) {
            menuDelegate.register(action);
        }
    }

    private void openSelectedRef(@NotNull RepoEvent event, @NotNull ActionContext context) {
        // Does nothing when no ref item is selected; otherwise that item's commit is opened in the
        // agent view under its branch name.
        RefItem refItem = event.getRefs().getSelectedItem();
        if (refItem == null)
            return;

        commitView.openCommits(List.of(refItem.getCommit()), refItem.getBranchName(), context);
    }

    @NotNull
    final BiConsumer createModelLoadedCallback() {
        // Returns without action when the model has no repository info; otherwise its pull
        // requests go to the review opener.
        return (BiConsumer<RepoModel, ErrorReporter>) (model, errorReporter) -> {
            ConversationRef conversation = model.getRepoInfo();
            if (conversation == null)
                return;

            ReviewOpener.open(conversation, model.getStatus().getPullRequests(), env.getNotifier());
        };
    }

    private void updateModel(RepoModel model) {
        // A tab that is initing or cloning shows no model in the window.
        stateProvider.setModel(openKind == null ? model : null);
    }

    private void showNewConversation(@NotNull NewConversationSelection newConversation) {
        detailView.showConversation(newConversation);
    }

    private void attachAgentSession() {
        commitView.addListener(detailView);
    }

    private void updateAgent() {
        // Must run on the UI thread; does nothing for an inactive tab.
        Cleanup.assertEdt();
        if (!active) {
            return;
        }

        boolean agentEnabled = env.getAgentEnvironment().getConfiguration().isAgentModeEnabled();
        // The agent controller is told the current mode, with a fallback that switches to history.
        // The agent panel gets no repository while agent mode is off.
        commitView.applyViewMode(mode, () -> setMode(ViewType.history, null));
        config.setAgentEnabled(agentEnabled);

        detailView.setRepository(agentEnabled ? snapshot.getModel().getRepoInfo() : null);
    }

    private void onModelChanged(@NotNull RepoModel model, @NotNull Revelation revelation, boolean reveal) {
        // Late model updates for a closed tab are dropped.
        if (this.disposed) {
            return;
        }

        // The whole update runs with busyCount raised, so the panes' listeners ignore the changes
        // they receive here.
        busyCount++;
        // The focus is captured before any pane sees the new model, so the commits it pointed at
        // can be resolved against that model further down.
        Reveal focus = selection.getFocus();
        Set set;

        try {
            // The panes' UI state is saved before they are given the new model, and saved again
            // once they all have it.
            selection.updateUiState(graph.getState(),
                    localPanel.getModel(),
                    remotePanel.getModel(),
                    stashesPanel.getModel(),
                    reflogPanel.getModel());

            // The selection hint is used only when this change asks for a reveal.
            selection.updateFromModel(model,
                    reveal ? revelation.getSelectionHint() : null);

            remotePanel.setSnapshot(model);
            localPanel.setRepositoryState(model);
            stashesPanel.setModel(model);
            reflogPanel.setSnapshot(model);

            // Remember selected revisions
            set = focus != null ? model.resolveCommits(focus) : Collections.emptySet();

            // The selection's focus is read back from the panes once each holds the new model.
            selection.updateFocus(localPanel.getModel(),
                    remotePanel.getModel(),
                    stashesPanel.getModel(),
                    reflogPanel.getModel());

            graph.applySelection();
            graph.setRepoState(model, reveal, revelation.getRevealTarget());
            detailView.setRefreshState(model.getRefreshState());

            // A reset clears the reveal and the graph selection; otherwise a reveal target is
            // shown only when reveal is true.
            if (revelation.isReset()) {
                clearReveal();
                graph.clearSelection();
            } else if (reveal && revelation.getRevealTarget() != null) {
                graph.reveal(revelation.getRevealTarget());
            }

            updateCommitFiles(true);
            updateFileDetails();

            ConversationRef head = model.getRepoInfo();
            updateHead(head);

            updateWorkingTreeDetails();
            // Each model change also starts a scan of the working tree for the new head.
            treeListener.scan(model.getRepoInfo());

            selection.updateUiState(graph.getState(),
                    localPanel.getModel(),
                    remotePanel.getModel(),
                    stashesPanel.getModel(),
                    reflogPanel.getModel());

            // Applies the rebuilt selection and lets the graph take it up.
            selection.apply();
            graph.applySelection();
        } finally {
            busyCount--;
        }

        // Runs after busyCount is lowered, because restoreSelection requires it to be zero.
        if (active) {
            applyPreferredMode();

            // The graph selection is restored only when one of the revision lists has the focus,
            // so an update does not move a selection the user is making in the graph.
            if (isRevisionListFocused()) {
                restoreSelection(set);
            }

            updateModel(model);
            updateAgent();
        }
    }

    private boolean isRevisionListFocused() {
        // The stashes and reflog controls may be null and are checked only when present; the
        // branch, refs and agent controls are checked directly.
        Control control = stashesPanel.getControl();
        Control control1 = reflogPanel.getControl();
        Control control2 = commitView.getControl();

        return WidgetUtil.hasFocus(localPanel.getControl())
                || WidgetUtil.hasFocus(remotePanel.getControl())
                || (control != null && WidgetUtil.hasFocus(control))
                || (control1 != null && WidgetUtil.hasFocus(control1))
                || WidgetUtil.hasFocus(control2);
    }

    private void updateCommitFiles(boolean modelChanged) {
        // With no model in the graph state, the updater is given a null conversation and a null
        // refresh state.
        busyCount++;
        try {
            HistoryUi commitLog = getGraphState();

            RepoModel model = commitLog.getModel();
            ConversationRef conversation = model != null ? model.getRepoInfo() : null;
            CommitIndex refreshState = model != null ? model.getRefreshState() : null;

            refresher.setSelection(commitLog.getSelectedRows(), conversation, refreshState, modelChanged);
        } finally {
            busyCount--;
        }
    }

    private void updateHead(@Nullable ConversationRef head) {
        infoPanel.setHead(head);
    }

    private void updateWorkingTreeDetails() {
        // The commit panel and file details read the same state snapshot.
        busyCount++;
        try {
            FileViewState fileViewState = workingTree.getState();

            commitDetails.setWorkingTreeState(fileViewState);
            fileDetails.setWorkingTreeState(fileViewState);
        } finally {
            busyCount--;
        }
    }

    private void updateFileDetails() {
        busyCount++;
        try {
            FilesSelection filesSelection = fileGraph.getSelection();

            diffView.setFilesSelection(filesSelection);
        } finally {
            busyCount--;
        }
    }

    private void updateStashes() {
        busyCount++;
        try {
            stashesPanel.setModeState(selection.getModeState());
        } finally {
            busyCount--;
        }
    }

    private void refreshSelection(boolean modelChanged) {
        // Must not run inside one of this class's own updates. The graph's refresh listener passes
        // true, the pane listeners pass false.
        Check.check(busyCount == 0);

        selection.updateSelections(getGraphState(),
                localPanel.getModel(),
                remotePanel.getModel(),
                stashesPanel.getModel(),
                modelChanged);

        selection.apply();
    }

    /**
     * Pushes the panes' focus to the graph unless it already shows the given commits. For example,
     * when set is {A} and the focus resolves to {A}, the graph is left alone; an empty set never
     * matches, so the graph is cleared and set1 is selected. set1 is null when there is no focus.
     */
    private void restoreSelection(@NotNull Set set) {
        Check.check(busyCount == 0);
        RepoModel model = snapshot.getModel();
        selection.setFocus(localPanel.getModel(),
                remotePanel.getModel(),
                stashesPanel.getModel(),
                reflogPanel.getModel());

        Reveal focus = selection.getFocus();
        Set set1 = focus != null ? model.resolveCommits(focus) : null;

        if (set.size() >= 1 && Objects.equals(set, set1)) {
            return;
        }

        graph.clearSelection();
        graph.select(set1);
    }

    private void applyPreferredMode() {
        // Does nothing for an inactive tab or when the selection names no target mode.
        if (!active) {
            return;
        }

        ViewType preferredMode = selection.getTargetMode();
        if (preferredMode != null) {
            setMode(preferredMode, null);
        }
    }

    /**
     * Switches to the given mode and focuses the given sub view.
     */
    private void setMode(@Nullable ViewType viewType, @Nullable ViewSub sub) {
        // Fails on a null mode.
        Check.check(viewType != null);

        // Agent isn't enabled. Switch to history
        if ((viewType == ViewType.agentFull || viewType == ViewType.agentCompact)
                && !env.getAgentEnvironment().getConfiguration().isAgentModeEnabled()) {
            viewType = ViewType.history;
        }

        // When the mode is unchanged, only the requested sub view is focused and the layout is
        // refreshed; the layout is not reapplied.
        if (viewType == mode) {
            if (sub != null) {
                focus(sub);
            }
            config.updateLayout();
            return;
        }

        // The compact agent session is stopped before the field changes, since afterwards the old
        // mode is no longer known.
        if (mode == ViewType.agentCompact) {
            // Stop agent session when leaving the compact agent mode
            detailView.stop();
        }

        mode = viewType;
        config.applyView(mode);
        config.updateLayout();
        graph.onModeChanged();

        // Entering agentCompact updates the graph's details and then starts the session with the
        // model's refresh state.
        if (mode == ViewType.agentCompact) {
            graph.updateDetails();
            detailView.start(snapshot.getModel().getRefreshState());
        }

        focus(sub);
    }

    private void focus(@Nullable ViewSub sub) {
        // Each mode goes to one focus method; a null or unlisted mode throws.
        switch (mode) {
            case wt -> focusWorkingTree(sub);
            case history, agentCompact, refs, stashes, reflog -> focusHistory(sub);
            case agentFull -> focusAgent(sub);
            case null, default -> throw new BootstrapException();
        }
    }

    private void focusWorkingTree(@Nullable ViewSub sub) {
        // The named sub must be wtFiles or commit, and each records which side was used last. With
        // no sub, that record decides between the files pane and the commit panel.
        Check.check(mode == ViewType.wt);
        if (sub != null) {
            if (sub == ViewSub.wtFiles) {
                wtSelection.selectFiles();
                workingTree.focusFiles();
            } else if (sub == ViewSub.commit) {
                wtSelection.selectCommit();
                commitDetails.setFocus();
            } else {
                throw new ConsistencyException("unexpected " + sub);
            }
            return;
        }

        if (wtSelection.isFilesSelected()) {
            workingTree.setFocus();
        } else {
            commitDetails.setFocus();
        }
    }


    private void focusHistory(@Nullable ViewSub sub) {
        // The branches sub focuses the branch list only in the history mode and the refs pane in
        // every other mode; for example, agentCompact with branches focuses the refs pane. With no
        // sub, refs focuses the refs pane and every other mode the graph.
        Check.check(sub == null || sub == ViewSub.graph || sub == ViewSub.graphFiles || sub == ViewSub.branches);

        if (sub != null) {
            switch (sub) {
                case graph -> graph.setFocus();
                case branches -> {
                    if (mode == ViewType.history) {
                        localPanel.setFocus();
                    } else {
                        remotePanel.setFocus();
                    }
                }
                case graphFiles -> fileGraph.setFocus();
                default -> throw new ConsistencyException("unexpected " + sub);
            }
        } else {
            if (mode == ViewType.refs) {
                remotePanel.setFocus();
            } else {
                graph.setFocus();
            }
        }
    }

    private void focusAgent(@Nullable ViewSub sub) {
        // The agent view takes no sub view.
        Check.check(sub == null);

        commitView.setFocus();
    }

    final void refreshSilently() {
        // A full refresh with no paths named, in the SILENT scope.
        refresh(true, Set.of(), RefreshScope.SILENT);
    }

    @NotNull
    private RepoBinder createRepoBinder() {
        // The callback holds this tab; the binder is disposed in close.
        return new RepoBinder(new RepoControlsCallback(this));
    }

    @NotNull
    private static HistoryAccess createHistoryAccess(@NotNull HistoryPanel historyPanel) {
        return new RepoControlsAdapter(historyPanel);
    }
}
