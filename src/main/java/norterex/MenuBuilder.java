package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;
import com.miratra.norterex.StandardActions;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menus and actions of a standard window, made when its shell opens. It switches the window's panes to the
 * selected repository tab and hands the actions to the tabs' RepoControls.
 */
final class MenuBuilder {
    @NotNull
    private final StandardView view;
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final SelectionManager selectionManager;
    @NotNull
    private final ViewLayout layout;
    @NotNull
    private final RepoTabManager repoTabs;
    private final Set<Action2> actions = new LinkedHashSet<>();
    // the tabs' commit panes with their Commit actions (createCommitActions)
    private final Map<WtCommitPanel, Action2> commitActions = new LinkedHashMap<>();
    // the controls of the tab the panes show, null while none is shown
    @Nullable
    private RepoControls active;
    @Nullable
    private PathChange shown;

    MenuBuilder(@NotNull StandardView view, @NotNull AppContext app, @NotNull StateProvider stateProvider,
                @NotNull SelectionManager selectionManager, @NotNull ViewLayout layout, @NotNull RepoTabManager repoTabs,
                @NotNull RepoService source, @NotNull StandardActions standardActions) {
        this.view = view;
        this.app = app;
        this.stateProvider = stateProvider;
        this.selectionManager = selectionManager;
        this.layout = layout;
        this.repoTabs = repoTabs;
        actions.addAll(createWorkingTreeActions());
        actions.addAll(new LocalActions(app, stateProvider, view.getErrorReporter(), () -> active, this::refreshShown).createActions());
        actions.addAll(new CommitEditActions(app, stateProvider, view.getErrorReporter(), () -> active).createActions());
        actions.addAll(new GitFlowActions(app, stateProvider, view.getErrorReporter(), this::refreshShown).createActions());
        actions.addAll(new CommitRebaseActions(app, stateProvider, view.getErrorReporter(), this::refreshShown).createActions());
        actions.addAll(new ConflictMenuActions(app, stateProvider, view.getErrorReporter(), () -> active, this::refreshShown).createActions());
        actions.addAll(new RemoteActions(app, stateProvider, view.getErrorReporter(), this::refreshShown).createActions());
        // Remote > Create Pull Request: of the checked-out branch, on the hosting provider a remote of the repository lies on
        final Action2 createPullRequest = new CreatePullRequestAction(stateProvider, AzurePullRequests.PROVIDER, true);
        createPullRequest.bindTo(ActionIds.reviewPullRequestCreate);
        actions.add(createPullRequest);
        // Close on the branch list's menu: the selected pull request, abandoned on its hosting provider
        actions.add(new ClosePullRequestAction(event -> active != null ? active.getLocalView() : null, stateProvider, app.getExecutor(),
                                               this::refreshShown));
        actions.addAll(new RepositoryCreationActions(view, app).createActions());
        actions.add(createWindowCommitAction());
        actions.add(createModeAction("Local Files", ViewType.wt, ActionIds.stdSetModeWt));
        actions.add(createModeAction("History", ViewType.history, ActionIds.stdSetModeHistory));
        actions.add(createModeAction("Agents", ViewType.agentCompact, ActionIds.stdSetModeAgent));
        // Window > Branches: the refs pane (all branches and tags), the view SmartLinks reveal commits in
        actions.add(createModeAction("Branches", ViewType.refs, ActionIds.windowBranches));
        // Window > Reflog: the reflog pane (ReflogPanel) in the sidebar
        actions.add(createModeAction("Reflog", ViewType.reflog, ActionIds.windowRefLog));
        final Action2 refresh = new Action2("Refresh") {
            @Override
            protected void execute() {
                refreshShown().run();
            }

            @Override
            protected boolean isEnabled() {
                return active != null;
            }
        };
        refresh.bindTo(ActionIds.refresh);
        actions.add(refresh);
        actions.addAll(standardActions.createActions(view));
        // the sashes of the window's panes back to the layout's defaults
        final Action2 resetLayout = Action2.create("Reset Layout", () -> layout.resetSashes(LayoutWeights.NONE, LayoutWeights.NONE,
                                                                                            LayoutWeights.NONE, LayoutWeights.NONE));
        resetLayout.bindTo(ActionIds.windowLayoutReset);
        actions.add(resetLayout);
        // View > Show Details: the Local Files view's file details (its changes pane) shown or hidden
        final Action2 toggleDetails = new Action2("Show Details") {
            @Override
            public boolean isChecked() {
                return layout.isWtDetailsShown();
            }

            @Override
            protected void execute() {
                layout.setWtDetailsShown(!layout.isWtDetailsShown());
            }
        };
        toggleDetails.setCheckable(true);
        toggleDetails.bindTo(ActionIds.viewToggleDetails);
        actions.add(toggleDetails);
        // Window > Save Layout... / Restore Layout...: the layout's sash weights kept in the settings and set from them (ViewLayout)
        final Action2 saveLayout = Action2.create("Save Layout...", layout::saveLayout);
        saveLayout.bindTo(ActionIds.windowLayoutSave);
        actions.add(saveLayout);
        final Action2 restoreLayout = Action2.create("Restore Layout...", layout::restoreLayout);
        restoreLayout.bindTo(ActionIds.windowLayoutRestore);
        actions.add(restoreLayout);
        actions.add(createTabAction("Previous Tab", -1, ActionIds.windowPrevious));
        actions.add(createTabAction("Next Tab", 1, ActionIds.windowNext));
        // Window > Log: the log window on the window's repositories, showing the selected one
        final Action2 logWindow = Action2.create("Log", () -> {
            final PathChange selected = view.tabBar.getSelectedRepository();
            LogTab.open(app, view.getRepositories(), selected != null ? selected.resolveIn(app.getRepoResolver()) : null);
        });
        logWindow.bindTo(ActionIds.logRepository);
        actions.add(logWindow);
        // Open Working Tree (the info pane's action) and Log (the graph menu's): the details handlers on the
        // shown tab's repository and its graph's selected commit
        final TabBranchDetails shownDetails = new TabBranchDetails(stateProvider);
        final LogOpener shownOpener = new LogOpener(shownDetails, CommitSelection.EMPTY, app, new TabTarget(view, view.getErrorReporter()));
        final Action2 openWorkingTree = new WorkingTreeDetailsHandler(shownDetails, shownOpener);
        openWorkingTree.setText("Open Working Tree");
        openWorkingTree.bindTo(ActionIds.openWorkingTree);
        actions.add(openWorkingTree);
        final Action2 logCommit = new LogDetailsHandler(shownDetails, shownOpener);
        logCommit.setText("Log");
        logCommit.bindTo(ActionIds.log);
        actions.add(logCommit);
        actions.add(new OutputWindowAction(app, view.getErrorReporter()));
        actions.addAll(RepositoryMenuActions.create(view, app, stateProvider));
        // Edit > Copy Path / Copy Relative Path (and the commit-files pane's menu): the paths of the shown pane's selected files
        final Commit fileSelection = new Commit(stateProvider);
        final Action2 copyPath = CopyPathsAction.createAbsolutePathAction(fileSelection);
        copyPath.setText("Copy Path");
        copyPath.bindTo(ActionIds.copyPath);
        actions.add(copyPath);
        final Action2 copyRelativePath = CopyPathsAction.createRelativePathAction(fileSelection);
        copyRelativePath.setText("Copy Relative Path");
        copyRelativePath.bindTo(ActionIds.copyRelativePath);
        actions.add(copyRelativePath);
        // Open of the commit-files pane's menu (the open id): the selected file with the system's program
        final Action2 openFile = new OpenChangeAction(new SystemFileOpener(view.getErrorReporter()), stateProvider);
        openFile.setText("Open");
        openFile.bindTo(ActionIds.open);
        actions.add(openFile);
        // Blame of the file panes' menus (the annotate id): the selected file in a blame window, through the program's
        // blame opener (MainFrameController.openFile)
        final TabTarget blameTarget = new TabTarget(view, view.getErrorReporter());
        final Action2 blame = new OpenChangeAction((repository, path) -> MainFrameListener.CURRENT.get().openFile(
                new TreeNode2(new WorkPath(SystemFileOpener.getWorkTree(repository)), path), shownCommit(),
                new BackgroundTarget(app.getExecutor(), CancelToken.NONE, ProgressSink.NONE, blameTarget), blameTarget), stateProvider);
        blame.setText("Blame");
        blame.bindTo(ActionIds.annotate);
        actions.add(blame);
        // Show Changes, Compare with Working Tree, Save As: the changes pane's file in the compare tool set for it, else in the pane
        actions.addAll(new FileCompareActions(app, stateProvider, view.getErrorReporter(), () -> active).createActions());
        actions.addAll(WorkingTreeViewActions.create(app, () -> active));
        actions.addAll(new BranchActions(app, view, stateProvider, this::refreshShown).createActions());
        // Open in Codex (the branch list's menu): the selected branch in the repository's Codex cloud environment
        final Action2 codexOpen = new CodexAgentAction(view, app);
        codexOpen.setText("Open in Codex");
        codexOpen.bindTo(ActionIds.codexOpen);
        actions.add(codexOpen);
        actions.addAll(FilterActions.create(stateProvider, () -> active));
        actions.add(new ObsoleteBranchesAction(app, stateProvider, view.getErrorReporter(), () -> active));
        actions.add(TagDetails.create(stateProvider, app.getDateFormatProvider(), view.getErrorReporter()));
        actions.addAll(new HelpActions(app, view.getErrorReporter()).createActions());
        // buttons and menu items read the actions' state again when the view state changes
        stateProvider.addListener(() -> List.copyOf(actions).forEach(Action2::refresh));
    }

    // the commit the commit-files pane lists the files of (the graph's selected one); none in Local Files (the working tree)
    @Nullable
    private CommitId shownCommit() {
        final RepoEvent event = stateProvider.getEvent();
        final CommitEntry commit = event != null && stateProvider.getMode() != ViewType.wt ? event.getCommitLog().getSelectedCommit() : null;
        return commit != null ? commit.getKey() : null;
    }

    /** The window's actions (their shortcuts come from the accelerator registry). */
    @NotNull
    Set<Action2> getActions() {
        return actions;
    }

    /** The registry the window's actions come from. */
    @NotNull
    ActionRegistry getRegistry() {
        return app.getActionRegistry();
    }

    /** Whether a tab of the window runs a command now. */
    @NotNull
    BusyState getBusyState() {
        return view.getBusyState();
    }

    /** Runs when the selection on the window's repository page changes: the actions follow it. */
    @NotNull
    Runnable getRefreshHandler() {
        return stateProvider::update;
    }

    /** Where the menus of the window's repository page find their actions. */
    @NotNull
    MenuContext getEventSource() {
        return id -> actions.stream().filter(action -> id.equals(action.getId())).findFirst().orElse(null);
    }

    /**
     * The repository tab bar's selection listener: shows the selected tab in the panes (activating its controls and
     * deactivating the previous tab's) or the repository page when no tab is selected. The window selects tabs itself
     * too (opening, closing) and then updates its view state: the panes follow that as well.
     */
    @NotNull
    Runnable createSelectionListener(@NotNull RepoService source) {
        final Runnable listener = () -> {
            final PathChange selected = view.tabBar.getSelectedRepository();
            if (!repoTabs.isOpen(selected)) {
                // repository was closed
                return;
            }
            shown = selected;
            if (active != null) {
                active.setActive(false);
                active = null;
            }
            final StackPanel panes = (StackPanel) selectionManager.getEmptyView().getParent();
            if (selected == null) {
                panes.show(selectionManager.getEmptyView());
                selectionManager.showEmptyView();
            } else {
                final Control root = layout.getRoot();
                panes.show(root);
                active = repoTabs.getControls(selected, true);
                active.setActive(true);
            }
            selectionManager.getToolbar().setEnabled(selected == null);
            view.updateTitle();
        };
        stateProvider.addListener(() -> {
            if (view.tabBar.getSelectedRepository() != shown) {
                listener.run();
            }
        });
        return listener;
    }

    /**
     * The action that reveals the active tab's selection in its agent pane (RepoControls' reveal handlers of the graph
     * and the commit-files pane): runs {@code reveal} with the tab's selection, in this window.
     */
    @NotNull
    Action2 createRevealAction(@NotNull BiConsumer<RepoEvent, ActionContext> reveal) {
        return createRevealAction(reveal, (commits, captureAnchor) -> true);
    }

    /** As above, enabled only while {@code canReveal} accepts the selected commits. */
    @NotNull
    Action2 createRevealAction(@NotNull BiConsumer<RepoEvent, ActionContext> reveal, @NotNull BiPredicate<Set, Boolean> canReveal) {
        return createEventAction(reveal, event -> canReveal.test(event.getCommitLog().getSelectedRows().stream()
                .map(row -> row.getCommit())
                .collect(Collectors.toSet()), false));
    }

    /** The action the branch list runs on its selected branch (double click, Enter). */
    @NotNull
    Action2 createBranchOpenAction(@NotNull BiConsumer<RepoEvent, ActionContext> open) {
        return createEventAction(open, event -> event.getRefs().getSelectedItem() != null);
    }

    /** The action the refs tree runs on its selected ref (double click, Enter). */
    @NotNull
    Action2 createRefOpenAction(@NotNull BiConsumer<RepoEvent, ActionContext> open) {
        return createEventAction(open, event -> event.getRefs().getSelectedItem() != null);
    }

    // an action on the active tab's selection, enabled while a tab is shown and the test accepts its selection
    @NotNull
    private Action2 createEventAction(@NotNull BiConsumer<RepoEvent, ActionContext> perform, @NotNull Predicate<RepoEvent> enabled) {
        return new Action2() {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                if (event != null && enabled.test(event)) {
                    perform.accept(event, view);
                }
            }

            @Override
            protected boolean isEnabled() {
                final RepoEvent event = stateProvider.getEvent();
                return event != null && enabled.test(event);
            }
        };
    }

    // The panes' menus: the window's actions for these ids (null: a separator), as many as the window has, looked up
    // each time a menu opens.
    private static final List<Event2> WT_PRIMARY_MENU = Arrays.asList(ActionIds.commit, ActionIds.stage, ActionIds.unstage,
            null, ActionIds.discard, ActionIds.remove, ActionIds.ignore);
    private static final List<Event2> WT_SECONDARY_MENU = Arrays.asList(ActionIds.stashSave, ActionIds.stashSaveSelection);
    private static final List<Event2> INFO_MENU = Arrays.asList(ActionIds.openWorkingTree, ActionIds.refresh);
    private static final List<Event2> GRAPH_FILES_MENU = Arrays.asList(ActionIds.showChanges, ActionIds.compareWithWorkingTree,
            null, ActionIds.open, ActionIds.annotate, ActionIds.saveAs, null, ActionIds.copyPath, ActionIds.copyRelativePath);
    private static final List<Event2> BRANCHES_MENU = Arrays.asList(ActionIds.branchAdd, ActionIds.branchAddTag,
            ActionIds.branchRename, ActionIds.branchDelete, null, ActionIds.branchSetTracking, ActionIds.branchResetTracking,
            null, ActionIds.codexOpen, ActionIds.reviewPullRequestClose);
    private static final List<Event2> REFS_MENU = Arrays.asList(ActionIds.branchAdd, ActionIds.branchAddTag,
            ActionIds.branchRename, ActionIds.branchDelete, null, ActionIds.remoteFetch, ActionIds.showTagDetails);
    private static final List<Event2> STASHES_MENU = Arrays.asList(ActionIds.stashApply, ActionIds.stashRename,
            ActionIds.stashDrop);

    /** Where the agent panes register their actions under their ids: into this window's actions. */
    @NotNull
    CompareContext getAgentMenu() {
        AgentRunRegistry.registerOptionalLabels(app.getActionRegistry());
        return (action, id) -> {
            action.bindTo(id);
            // the Run actions have no text of their own: theirs is the label registered for their id
            final ActionRegistry.Entry entry = app.getActionRegistry().find(id);
            if (action.getText() == null && entry != null) {
                action.setText(entry.getLabel());
            }
            actions.add(action);
        };
    }

    /** An action of a pane that runs the window's action for the id (enabled as that one is, disabled without one). */
    @NotNull
    Action2 createAction(@NotNull Event2 id) {
        final Action2 action = new Action2() {
            @Override
            protected void execute() {
                final Action2 target = find(id, this);
                if (target != null) {
                    target.run();
                }
            }

            @Override
            protected boolean isEnabled() {
                final Action2 target = find(id, this);
                return target != null && target.isEnabled();
            }
        };
        action.bindTo(id);
        final ActionRegistry.Entry entry = app.getActionRegistry().find(id);
        if (entry != null) {
            action.setText(entry.getLabel());
        }
        return action;
    }

    /** A menu whose default item (double click, Enter) is the window's action for the id. */
    @NotNull
    Action createActionGroup(@NotNull Event2 id) {
        return sink -> {
            final Action2 action = getEventSource().getAction(id);
            if (action != null) {
                sink.addDefault(action);
            }
        };
    }

    @Nullable
    Action2 getWtPrimaryAction() {
        return getEventSource().getAction(ActionIds.commit);
    }

    @NotNull
    Action getWtPrimaryMenu() {
        return createMenu(WT_PRIMARY_MENU);
    }

    @Nullable
    Action2 getWtSecondaryAction() {
        return getEventSource().getAction(ActionIds.stashSave);
    }

    @NotNull
    Action getWtSecondaryMenu() {
        return createMenu(WT_SECONDARY_MENU);
    }

    @Nullable
    Action2 getInfoAction() {
        return getEventSource().getAction(ActionIds.openWorkingTree);
    }

    @NotNull
    Action getInfoMenu() {
        return createMenu(INFO_MENU);
    }

    @NotNull
    Action getGraphFilesMenu() {
        return createMenu(GRAPH_FILES_MENU);
    }

    @NotNull
    Action getBranchesMenu() {
        return createMenu(BRANCHES_MENU);
    }

    @NotNull
    Action getRefsMenu() {
        return createMenu(REFS_MENU);
    }

    @NotNull
    Action getStashesMenu() {
        return createMenu(STASHES_MENU);
    }

    @NotNull
    private Action createMenu(@NotNull List<Event2> ids) {
        return sink -> {
            for (Event2 id : ids) {
                if (id == null) {
                    sink.addSeparator();
                } else {
                    final Action2 action = getEventSource().getAction(id);
                    if (action != null) {
                        sink.add(action);
                    }
                }
            }
        };
    }

    // the window's action for the id other than the pane's own
    @Nullable
    private Action2 find(@NotNull Event2 id, @NotNull Action2 except) {
        for (Action2 action : actions) {
            if (action != except && id.equals(action.getId())) {
                return action;
            }
        }
        return null;
    }

    /**
     * The window's actions on the files selected in the shown tab's working-tree files pane (its menus, the files and
     * changes panes' context menus): Stage (git add, deletions too; a conflicted file counts as resolved), Unstage (the index entries back to HEAD's) and
     * Discard (index and files back to HEAD's, after the user confirms; a file HEAD lacks is removed). Each runs git off
     * the UI thread, then refreshes the tab.
     */
    @NotNull
    private List<Action2> createWorkingTreeActions() {
        final Action2 stage = createFilesAction("Stage", file -> file.isUnstaged() || file.isConflicted(), (root, paths) ->
                runGit("stdStageFailed", "Stage", "Staging failed.", root, List.of("add", "-A", PATHS_FROM_STDIN, NUL_SEPARATED), paths, refreshShown()));
        stage.bindTo(ActionIds.stage);
        final Action2 unstage = createFilesAction("Unstage", WorkingTreeFile::isStaged, (root, paths) ->
                runGit("stdUnstageFailed", "Unstage", "Unstaging failed.", root, List.of("reset", "-q", PATHS_FROM_STDIN, NUL_SEPARATED), paths, refreshShown()));
        unstage.bindTo(ActionIds.unstage);
        final Action2 discard = createFilesAction("Discard", file -> file.isStaged() || file.isConflicted() || file.isUnstaged() && !file.isUntracked(), (root, paths) -> {
            final long count = new String(paths, StandardCharsets.UTF_8).chars().filter(c -> c == 0).count();
            new ConfirmDialog("stdDiscard", "Discard", "Discard all changes of the " + (count == 1 ? "selected file" : count + " selected files")
                    + "? The files get back the contents they have in HEAD; files HEAD doesn't have are deleted. This can't be undone.",
                    null, "Discard", false, view.getErrorReporter()).show(result -> {
                if (result == ConfirmDialog.CONFIRMED) {
                    runGit("stdDiscardFailed", "Discard", "Discarding failed.", root,
                           List.of("restore", "--source=HEAD", "--staged", "--worktree", PATHS_FROM_STDIN, NUL_SEPARATED), paths, refreshShown());
                }
            });
        });
        discard.bindTo(ActionIds.discard);
        return List.of(stage, unstage, discard);
    }

    // an action on the selected working-tree files that the test accepts (enabled while there are some): hands the
    // repository root and those files' paths (NUL-terminated, as git's --pathspec-from-file reads them) to perform
    @NotNull
    private Action2 createFilesAction(@NotNull String text, @NotNull Predicate<WorkingTreeFile> accepts,
                                      @NotNull BiConsumer<Path, byte[]> perform) {
        return new Action2(text) {
            @Override
            protected void execute() {
                final ViewState state = stateProvider.getViewState();
                final List<WorkingTreeFile> files = state.details != null
                        ? state.details.getSelected().stream().filter(accepts).toList() : List.of();
                if (state.event == null || files.isEmpty()) {
                    return;
                }
                final StringBuilder paths = new StringBuilder();
                files.forEach(file -> paths.append(file.getPath().getPath()).append('\0'));
                perform.accept(state.event.getRepository().getPath(), paths.toString().getBytes(StandardCharsets.UTF_8));
            }

            @Override
            protected boolean isEnabled() {
                final ViewState state = stateProvider.getViewState();
                return state.event != null && state.details != null && state.details.getSelected().stream().anyMatch(accepts);
            }
        };
    }

    private static final String PATHS_FROM_STDIN = "--pathspec-from-file=-";
    private static final String NUL_SEPARATED = "--pathspec-file-nul";

    // makes the tab shown now read its repository again, once a command of the window has changed it
    @NotNull
    private Runnable refreshShown() {
        final RepoControls controls = active;
        return () -> {
            if (controls != null && !controls.disposed) {
                controls.refreshSilently();
            }
        };
    }

    /**
     * Runs git (the configured one, else the one on the PATH) with the arguments in the repository off the UI thread,
     * with the input on its stdin (the file actions' paths, taken literally). Then, on the UI
     * thread, runs onDone, or shows git's error output.
     */
    private void runGit(@NotNull String errorId, @NotNull String title, @NotNull String failed, @NotNull Path root,
                        @NotNull List<String> args, @NotNull byte[] input, @NotNull Runnable onDone) {
        final Path git = app.getConfig().getGitSettings().getExecutableOrDefault();
        final List<String> command = new ArrayList<>(List.of(git.toString(), "--literal-pathspecs"));
        command.addAll(args);
        final ErrorReporter reporter = view.getErrorReporter();
        app.getExecutor().execute(() -> {
            final ByteArrayOutputStream errors = new ByteArrayOutputStream();
            String failure;
            try {
                final int exitCode = new GitExecutable(git).run(command, root, OutputStream.nullOutputStream(), errors,
                        new ByteArrayInputStream(input), Map.of(), CancelToken.NONE, StreamMode.DEFAULT);
                failure = exitCode == 0 ? null : errors.toString(StandardCharsets.UTF_8).trim();
            } catch (RepositoryException e) {
                failure = e.getMessage();
            }
            final String error = failure;
            Cleanup.asyncExec(() -> {
                if (error == null) {
                    onDone.run();
                } else {
                    ErrorDialogs.showError(errorId, title, failed, error, false, reporter);
                }
            }, view);
        });
    }

    /**
     * The actions of a tab's commit pane: Commit (enabled while files are changed; an empty message is refused), which commits
     * what the index holds with the pane's message (git commit, off the UI thread) and empties the message; with nothing
     * staged, CommitAllDialog asks what to stage first. The tab's file monitor then refreshes it.
     */
    @NotNull
    Collection<Action2> createCommitActions(@NotNull WtCommitPanel panel) {
        final Action2 commit = new Action2("Commit") {
            @Override
            protected void execute() {
                new CommitController(view, stateProvider, panel, view.getErrorReporter()).commit();
            }

            @Override
            protected boolean isEnabled() {
                final ViewState state = stateProvider.getViewState();
                return state.event != null && state.details != null
                       && state.details.getFiles().stream().anyMatch(file -> file.isStaged() || file.isUnstaged());
            }
        };
        commit.bindTo(ActionIds.commit);
        commitActions.put(panel, commit);
        return List.of(commit);
    }

    /**
     * The actions of a tab's working-tree changes pane: its change steps, Previous/Next Change, under the compare window's
     * navigation ids with their shortcuts (Shift+F6/F6, as CompareActionSetup.registerNavigationActions registers them).
     */
    @NotNull
    Collection<Action2> createDetailsActions(@NotNull FileDetails details, @NotNull ErrorReporter errorReporter) {
        return registerDetailsActions(details.getActions());
    }

    /** The actions of a tab's graph changes pane, as for the working-tree changes pane. */
    @NotNull
    Collection<Action2> createDetailsActions(@NotNull ViewUpdater details, @NotNull ErrorReporter errorReporter) {
        return registerDetailsActions(details.getActions());
    }

    @NotNull
    private Collection<Action2> registerDetailsActions(@NotNull List<Action2> paneActions) {
        for (Action2 action : paneActions) {
            final KeyStroke key = action.getKeyStroke();
            if (action.getId() != null && key != null && app.getActionRegistry().find(action.getId()) == null) {
                app.getActionRegistry().register(action.getId(), action.getText())
                        .setShortcut(key.getAccelerator() & org.eclipse.swt.SWT.MODIFIER_MASK, key.getAccelerator() & org.eclipse.swt.SWT.KEY_MASK);
            }
        }
        return paneActions;
    }

    /** Whether the panes beside a changes pane run the pane's action on its key too: the change steps. */
    boolean isSharedAction(@NotNull Action2 action) {
        return action.getId() == DiffText.PREVIOUS_CHANGE || action.getId() == DiffText.NEXT_CHANGE;
    }

    // selects the repository tab before or after the selected one (round the end), enabled while there are two or more
    @NotNull
    private Action2 createTabAction(@NotNull String text, int step, @NotNull Event2 id) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final List<PathChange> tabs = view.tabBar.getRepositories();
                final int index = tabs.indexOf(view.tabBar.getSelectedRepository());
                view.tabBar.setSelectedRepository(tabs.get(index < 0 ? 0 : Math.floorMod(index + step, tabs.size())));
                stateProvider.update();
            }

            @Override
            protected boolean isEnabled() {
                return view.tabBar.getRepositories().size() > 1;
            }
        };
        action.bindTo(id);
        return action;
    }

    @NotNull
    private Action2 createModeAction(@NotNull String text, @NotNull ViewType mode, @NotNull Event2 id) {
        // shows the mode's view in the window's panes; checked while it is shown
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                stateProvider.setMode(mode, null);
            }

            @Override
            public boolean isChecked() {
                return stateProvider.getMode() == mode;
            }
        };
        action.setRadio(true);
        action.bindTo(id);
        return action;
    }

    // the window's Commit (the working-tree files pane's button, the menus): the Commit of the tab whose commit pane is shown
    @NotNull
    private Action2 createWindowCommitAction() {
        final Action2 commit = new Action2("Commit") {
            @Override
            protected void execute() {
                final Action2 shown = findShownCommitAction();
                if (shown != null) {
                    shown.run();
                }
            }

            @Override
            protected boolean isEnabled() {
                final Action2 shown = findShownCommitAction();
                return shown != null && shown.isEnabled();
            }
        };
        commit.bindTo(ActionIds.commit);
        return commit;
    }

    @Nullable
    private Action2 findShownCommitAction() {
        commitActions.keySet().removeIf(panel -> panel.getControl().isDisposed());
        final Control shown = ((StackPanel) layout.getWtCommitPanel()).getShown();
        for (Map.Entry<WtCommitPanel, Action2> entry : commitActions.entrySet()) {
            if (entry.getKey().getControl() == shown) {
                return entry.getValue();
            }
        }
        return null;
    }
}
