/*
 * Main window that shows open repositories as tabs above a shared content area, with a toolbar and
 * menus. The constructor builds the tab manager, the tool cache and the settings listener.
 * createContent builds the widgets, and onShellOpen relies on fields set there to build the menu
 * builder and the status updater and to wire the selection listeners. addRepositories, openPath,
 * initializeRepository and cloneRepository all create a tab in repoTabs, add it to tabBar, report
 * newly tracked repositories to the resolver and update the history panel; closeTabs undoes this.
 * repoTabs and tabBar must hold the same tabs, which getRepositories verifies.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StandardView extends Tab implements ActionContext, WorktreeNotifier, MenuHost {
	/**
	 * Ids of actions in the "standard" group that the toolbar filter hides; it holds a single
	 * entry.
	 */
	private static final Set HIDDEN_KEYS;
	private static final Logger LOG;

	private final RepoSourceProvider repoSource;
	private final ActionRegistry actionRegistry;
	private final NotificationIcon toolbarActions;
	private final ToolCache repoCache;
	private final SettingsListener settingsListener;
	private final RepoTabManager repoTabs;

	RepositoryTabs tabBar;
	private SelectionManager selectionManager;
	private ViewLayout viewConfig;
	private MenuBuilder menuBuilder;
	private StatusUpdater statusUpdater;
	StateProvider historyPanel;
	private ShellPaneLayout layoutHolder;
	/**
	 * Stays true until the first addRepositories call ends. Only that call may switch the history
	 * panel to the graph and schedule the post-load action, and only if it selects a tab.
	 */
	private boolean firstOpen;

	static {
		HIDDEN_KEYS = new HashSet<>(Collections.singletonList("repositories-no-favorites"));
		LOG = LoggerFactory.getLogger("norterex.stdFrame");
	}

	public StandardView(@NotNull final AppContext app) {
		super(app, "std", TabMode.standard);

		firstOpen = true;

		repoSource = new RepoSourceProvider(app, getErrorReporter());
		actionRegistry = app.getActionRegistry();
		toolbarActions = actionRegistry.getGroup("standard");
		// Hides any action whose id is in HIDDEN_KEYS.
		toolbarActions.setFilter(n -> !HIDDEN_KEYS.contains(n.getId()));
		repoCache = new StandardRepositoryCache(this, app.getToolConfig(), app);
		// Registered for three preference keys in hookListeners. Accelerator changes re-register
		// menu actions and tool changes reload the tool cache. Every change, including agent
		// settings, re-applies the top pane's busy state and refreshes the status updater. It
		// dereferences viewConfig, menuBuilder and statusUpdater, so it must not fire before
		// createContent and onShellOpen have set them.
		settingsListener = changed -> {
			if (changed.contains("settings.preferences.accelerators")) {
				flushPending();
			}
			if (changed.contains("settings.preferences.tools")) {
				repoCache.reload();
			}
			viewConfig.getTopPane().setBusy(true, menuBuilder.getBusyState());
			statusUpdater.refresh();
		};

		final ColorLookup colorLookup = new ColorLookup(app.getTabBar().getDisplay());
		final ConnectorColors connectorColors = new ConnectorColors(colorLookup);
		final ProgressContext progressListener = new ProgressContext(app, true, getErrorReporter());
		repoTabs = new RepoTabManager(
				app,
				this,
				progressListener,
				connectorColors,
				colorLookup,
				repoSource.getSource(),
				repoSource.getMapper(),
				toolbarActions
		);
		init();
		initLayout();

		app.getMetrics().record("window.std");
	}

	@NotNull
	@Override
	protected Control createContent(@NotNull Composite parent) {
		final Composite content = WidgetSetup.createComposite(parent);

		// When the theme colors change while no repository tab is selected, showEmptyView runs
		// again.
		final Runnable updateTheme = () -> {
			if (tabBar.getSelectedRepository() == null) {
				selectionManager.showEmptyView();
			}
		};
		ColorKeys.runWhenChanged(content, updateTheme);

		final BadgeManager badgeManager = new BadgeManager(app.getExecutor(), app.getAgentEnvironment().agentManager());
		tabBar = new RepositoryTabs(app.getRepoResolver(), badgeManager, content);

		final StackPanel selectionWrapper = new StackPanel(content);
		selectionManager = new SelectionManager(app, this, selectionWrapper);

		final ErrorReporter errorReporter = getErrorReporter();
		final StandardContext standardContext = new StandardContext(this, errorReporter);
		historyPanel = new StateProvider(standardContext, app, new ControlTarget(this, errorReporter), errorReporter);
		viewConfig = new ViewLayout(
				selectionWrapper,
				historyPanel,
				true,
				app.getConfigStore()
		);
		layoutHolder = ShellPaneLayout.create(getShell(), historyPanel);

		// Initial selection listener, replaced in onShellOpen. It returns early for a tab repoTabs
		// no longer holds. Otherwise it shows the empty view when nothing is selected or the
		// repository layout for a selected tab. The selection view's toolbar is enabled only while
		// no tab is selected.
		tabBar.setSelectionListener(() -> {
			final PathChange lastRepository = tabBar.getSelectedRepository();
			final RepoControls controls;
			if (!repoTabs.isOpen(lastRepository)) {
				// repository was closed
				return;
			}
			if (lastRepository == null) {
				selectionWrapper.show(selectionManager.getEmptyView());
				selectionManager.showEmptyView();
			} else {
				selectionWrapper.show(viewConfig.getRoot());
				// With false, getControls can return null, so the result is checked before
				// clearing the reveal.
				controls = repoTabs.getControls(lastRepository, false);
				if (controls != null) {
					controls.clearReveal();
				}
			}
			selectionManager.getToolbar().setEnabled(lastRepository == null);
			updateTitle();
		});

		// Lays out the tab bar in the top row, the selection wrapper in the middle and the action
		// bar in the bottom row, aligned to the end.
		final GridBuilder gb = GridBuilder.create(content);
		gb.finish();
		gb.add(tabBar.getControl(), 0, gb.topRow());
		gb.add(selectionWrapper, 0, gb.middleRow());
		gb.add(ActionBar.create(toolbarActions, actionRegistry, content), 0, gb.bottomRow(), Alignment.END, Alignment.END);

		updateTitle();

		return content;
	}

	@Override
	protected void onShellOpen(final Shell shell) {
		final com.miratra.norterex.StandardActions actions = new com.miratra.norterex.StandardActions(app);
		// Needs historyPanel, selectionManager and viewConfig from createContent, which is why
		// this runs on shell open rather than in the constructor.
		menuBuilder = new MenuBuilder(
				this,
				app,
				historyPanel,
				selectionManager,
				viewConfig,
				repoTabs,
				repoSource.getSource(),
				actions
		);
		// The tools placeholder is filled from the tool configuration each time the sink is asked,
		// creating a new ToolAction per tool.
		new MainMenuBuilder(menuBuilder.getEventSource()).populateMenu(menuBuilder.getEventSource(), sink -> {
			for (Tool tool : (List<Tool>) app.getToolConfig().getTools()) {
				sink.add(ToolAction.create(tool, app, historyPanel));
			}
		}, this);


		// Can only run now because it reads menuBuilder, which was created just above.
		flushPending();
		selectionManager.setSelectionHandler(menuBuilder.getRefreshHandler());

		viewConfig.getTopPane().setBusy(true, menuBuilder.getBusyState());

		final GitSettings gitSettings = app.getConfig().getGitSettings();
		statusUpdater = new StatusUpdater(
				menuBuilder.getRegistry(),
				gitSettings.getStartPath(),
				gitSettings.getEndPath(),
				viewConfig.getBottomPane()
		);
		// The status updater must exist before the settings listener or the history panel listener
		// below can use it.
		statusUpdater.start();

		repoTabs.attach(viewConfig, historyPanel, menuBuilder, layoutHolder);

		selectionManager.initialize(menuBuilder.getEventSource(), app.getRepoResolver(), getErrorReporter());

		// Replaces the listener set in createContent with the menu builder's listener.
		tabBar.setSelectionListener(menuBuilder.createSelectionListener(repoSource.getSource()));
		// Closes the tab that the tab bar reports through this consumer.
		tabBar.addSelectionConsumer(repository -> closeTabs(Collections.singleton(repository)));

		historyPanel.addListener(statusUpdater.createListener(historyPanel));
	}

	/**
	 * The Window menu lists the program's windows; choosing one activates it. Recent Repositories lists the repositories the
	 * program knows; choosing one opens it in a tab.
	 */
	@Override
	public void contributePlaceholders(@NotNull PlaceholderMap placeholders) {
		// Each recent repository opens as a tab and becomes the selection.
		placeholders.put(com.miratra.norterex.ActionIds.repositoryRecent.getActionId(), sink -> {
			for (Repository5 repository : app.getState().getRepoMap().getKeys()) {
				sink.add(Action2.create(repository.getName(), () -> addRepositories(Set.of(repository), repository, false, true)));
			}
		});
		placeholders.put("windows", sink -> {
			for (Page page : app.getTabBar().getItems()) {
				if (page instanceof AbstractWindow window) {
					sink.add(Action2.create(window.getTitleText(), window::activate));
				}
			}
		});
	}

	@Override
	protected void onShellClose(@NotNull Shell shell) {
		app.getEvents().getDispatcher().attach(menuBuilder.getRegistry(), repoCache, this);
	}

	@Override
	@NotNull
	public Shell getMenuParent() {
		return getShell();
	}

	@Override
	@Nullable
	protected Control createExtraControl(@NotNull Shell shell) {
		return null;
	}

	@Override
	protected void refreshItems() {
		// Closes every tab in this window through closeTabs.
		closeTabs(getTabs());
	}

	// public API

	@Override
	@NotNull
	public LinkedHashSet getRepositories() {
		// Resolves the tabs in repoTabs and in tabBar to repositories and drops tabs that do not
		// resolve. Both sets must be equal. The tab bar's set is returned because it keeps the tab
		// order.
		final RepositoryResolver resolver = app.getRepoResolver();

		final Set repositories1 = repoTabs.getAll().stream()
				.map(repository -> repository.resolveIn(resolver))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		final LinkedHashSet repositories2 = tabBar.getRepositories().stream()
				.map(repository -> repository.resolveIn(resolver))
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		Check.verify(repositories1.equals(repositories2));

		return repositories2;
	}

	@Override
	public void addRepositories(@NotNull Set repositories, @Nullable Repository5 selectedWindow, final boolean initial, final boolean activate) {
		LOG.debug("Open repositories: " + repositories + ", activeRepository=" + selectedWindow);

		// Collects only the repositories that selectionManager starts tracking for the first time;
		// these are the ones reported to the resolver below.
		final HashSet updated = new HashSet<>();
		PathChange newSelection = null;

		for (final Repository5 repository : (Set<Repository5>) repositories) {
			final Path path = repository.getPath();
			PathChange repoStr = repoTabs.findByPath(path);
			// A repository whose path already has a tab reuses it; otherwise a new tab is appended
			// to the tab bar.
			if (repoStr == null) {
				repoStr = repoTabs.create(path, path, null);
				tabBar.addRepository(repoStr);
				addIfNeeded(repository, updated);
			}

			// With a requested selection, the tab of that exact repository object is chosen,
			// compared by identity. Without one, the first repository iterated wins. Example: for
			// {A, B} with selectedWindow B, B's tab is selected. If selectedWindow is not in the
			// set, nothing is selected.
			if (selectedWindow != null) {
				if (repository == selectedWindow) {
					newSelection = repoStr;
				}
			} else if (newSelection == null) {
				newSelection = repoStr;
			}
		}

		app.getRepoResolver().updateRepositories(updated, getWindowType(), true);
		tabBar.setSelectedRepository(newSelection);
		historyPanel.update();

		// The graph mode is set asynchronously, tied to this window's lifetime.
		if (newSelection != null && firstOpen) {
			Cleanup.asyncExec(() -> historyPanel.setMode(ViewType.history, ViewSub.graph), this);
			runAfterLoad(newSelection);
		}
		// Cleared even when nothing was selected, so a later call never runs this first-open step.
		firstOpen = false;
	}

	public void activateRepositories(@NotNull Set repositories) {
		// Repositories without an open tab are dropped; the remaining tabs are closed.
		final Set strs = ((Set<Repository5>) repositories).stream()
				.map(repository -> repoTabs.findByPath(repository.getPath()))
				.filter(str -> str != null)
				.collect(Collectors.toSet());

		closeTabs(strs);
	}

	@Override
	public boolean hasPendingWork() {
		// Tabs without controls count as idle; the first tab whose action handler is busy ends the
		// scan.
		for (PathChange container : repoTabs.getAll()) {
			final RepoControls controls = repoTabs.getControls(container, false);
			if (controls != null && !controls.getActionHandler().isIdle()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public BusyState getBusyState() {
		final boolean busy = hasPendingWork();
		return busy ? BusyState.busy : BusyState.idle;
	}

	@Nullable
	public WindowState createSelection() {
		final Set repositories = getRepositories();
		if (repositories.isEmpty()) {
			return null;
		}

		// If the selected tab does not resolve directly, the resolver looks up its target path.
		// That result is used only if it is among this window's repositories; otherwise no
		// repository is marked as selected.
		final PathChange selectedRepository = tabBar.getSelectedRepository();
		Repository5 selectedWindow = null;
		if (selectedRepository != null) {
			final RepositoryResolver resolver = app.getRepoResolver();
			selectedWindow = selectedRepository.resolveIn(resolver);
			if (selectedWindow == null) {
				final Repository5 resolved = resolver.findRepository(selectedRepository.getTarget());
				if (repositories.contains(resolved)) {
					selectedWindow = resolved;
				}
			}
		}

		return WindowStateStore.createWindowState(getWindowType(), repositories, selectedWindow);
	}

	@Override
	protected void onActivate(boolean goToActiveRepo) {
		activate(
				false,
				goToActiveRepo,
				app.getPreferences().getValue(),
				super::onActivate
		);
	}

	/**
	 * At the end of the window's first repository load: when no other main window shows repositories, this window's
	 * repositories are written as the ones the next start reopens (none when the program doesn't reopen its windows).
	 */
	@Nullable
	protected Runnable getPostLoadAction() {
		// Any other StandardView that still shows repositories means this window does not publish
		// the startup state.
		for (final Page window : app.getTabBar().getItems()) {
			if (window instanceof StandardView) {
				final StandardView frame = (StandardView) window;
				if (frame == this) {
					continue;
				}
				if (frame.getRepositories().size() > 0) {
					return null;
				}
			}
		}

		final WindowState windowState = createSelection();
		if (windowState == null) { 
			return null;
		}
		return () -> {
			List states = List.of(windowState);
			// When restoring windows at startup is off, an empty list is published instead,
			// clearing any saved windows.
			if(!app.getConfig().getStartupSettings().isRestoreWindows()) {
				states = List.of();
			}
			app.getState().getWindows().publish(states);
		};
	}

	// runs the post-load action once the tab's repository has finished loading
	private void runAfterLoad(@NotNull PathChange tab) {
		final RepoControls controls = repoTabs.getControls(tab, false);
		if (controls == null) {
			return;
		}
		// The one-element array lets the listener refer to itself so it can unregister.
		final ModelListener[] listener = new ModelListener[1];
		listener[0] = (model, revelation, finished) -> {
			// Only the first finished notification triggers the action; the listener then removes
			// itself, so the action runs at most once per call.
			if (!finished) {
				return;
			}
			controls.snapshot.removeListener(listener[0]);
			final Runnable action = getPostLoadAction();
			if (action != null) {
				action.run();
			}
		};
		controls.snapshot.addListener(listener[0]);
	}

	@NotNull
	public ChangeBatch getDefaultLocation() {
		final PathChange selectedStr = tabBar.getSelectedRepository();
		if (selectedStr != null) {
			// The repository may be null when the tab's path does not resolve.
			final Repository5 repository = selectedStr.resolveIn(app.getRepoResolver());
			return new ChangeBatch(repository, null);
		} else {
			return selectionManager.getDefaultResolution();
		}
	}

	@Override
	public boolean supportsPinning() {
		return true;
	}

	/**
	 * Another work tree of a repository this window shows has changed: the tab of the work tree refreshes, and is
	 * relabelled if the change is one of its label (e.g. the branch checked out there).
	 */
	@Override
	public void notifyWorktreeChanged(@NotNull Path root, @NotNull Path reporter, boolean labelChanged, boolean stampUpdated) {
		final PathChange tab = repoTabs.findByPath(root);
		// Changes for paths without a tab here are ignored.
		if (tab == null) {
			return;
		}
		if (labelChanged) {
			tabBar.updateRepositoryLabel(tab);
		}
		final RepoControls controls = repoTabs.getControls(tab, false);
		if (controls != null) {
			controls.refreshSilently();
		}
	}

	@Override
	protected void hookListeners(@NotNull final Shell shell) {
		super.hookListeners(shell);

		// One listener serves all three keys and is removed once in onDispose.
		app.getPreferences().listen("settings.preferences.accelerators", settingsListener);
		app.getPreferences().listen("settings.preferences.agents", settingsListener);
		app.getPreferences().listen("settings.preferences.tools", settingsListener);
	}

	/**
	 * Closing the last main window ends the program: running agents are stopped first (after asking), else the window
	 * stays open.
	 */
	@Override
	protected void onCloseRequested() {
		// This is the last window when no other page is a Tab. If the user declines to stop
		// running agents, the close is abandoned.
		final boolean lastWindow = app.getTabBar().getItems().stream().noneMatch(page -> page != this && page instanceof Tab);
		if (lastWindow && !new AgentShutdownGuard(app.getAgentEnvironment().getAgentLookup(),
				app.getAgentEnvironment().agentManager(), app.getExecutor()).confirmExit()) {
			return;
		}
		if (lastWindow) {
			// The open windows are saved before the superclass handles the close.
			app.getState().getWindows().saveOpen(app.getTabBar().getItems());
		}
		super.onCloseRequested();
	}

	@Override
	protected void onDispose() {
		// Closes all tabs before the preference listener and the selection manager are torn down.
		refreshItems();
		app.getPreferences().unlisten(settingsListener);
		selectionManager.dispose();

		super.onDispose();
	}

	public void revealCommit(final @NotNull Repository5 repository, final @NotNull CommitId commitId) {
		LOG.debug("Reveal commit: " + commitId + ", repository=" + repository);

		// Does nothing when the repository has no tab in this window.
		final PathChange repoStr = repoTabs.findByPath(repository.getPath());
		if (repoStr != null) {
			tabBar.setSelectedRepository(repoStr);
			historyPanel.setMode(ViewType.refs, ViewSub.graph);
			// Passes true, and the result is used without a null check.
			final RepoControls controls = repoTabs.getControls(repoStr, true);
			controls.revealCommit(commitId, true);
		}
	}

	/**
	 * @return Tabs currently open in this window.
	 */
	public List getTabs() {
		return tabBar.getRepositories();
	}

	/**
	 * @param repoStr the repository tab to check
	 * @return Whether the given tab can be closed.
	 */
	public boolean canClose(@NotNull PathChange repoStr) {
		return repoTabs.canClose(repoStr);
	}

	/**
	 * Closes the given tabs; the currently selected tab is closed last if it is among them.
	 *
	 * @param tabsToCloseStrs Tabs to close.
	 */
	public void closeTabs(@NotNull Collection tabsToCloseStrs) {
		// Closable tabs other than the selected one are closed first. The selected tab is closed
		// last if it is in the collection, and its isClosable check is skipped. Example: closing
		// {A, B} with B selected closes A only if it is closable, then closes B.
		final PathChange selectedRepository = tabBar.getSelectedRepository();
		final HashSet possiblyDeactivated = new HashSet<>();

		collectClosable(tabsToCloseStrs, selectedRepository, possiblyDeactivated);
		if (selectedRepository != null && tabsToCloseStrs.contains(selectedRepository)) {
			collectRepository(selectedRepository, possiblyDeactivated);
		}

		// Reports the closed repositories that selectionManager had selected, with false where
		// adding repositories passes true.
		app.getRepoResolver().updateRepositories(possiblyDeactivated, getWindowType(), false);
		historyPanel.update();
	}

	public Consumer<PathChange> getTabSelector() {
		return tabBar::updateRepositoryLabel;
	}

	/**
	 * Initialize a new repository in the current window.
	 */
	@Nullable
	public RepositoryInitializer initializeRepository(@NotNull Repository5 newRepo) {
		final Path path = newRepo.getPath();
		// A path that already has a tab is refused: that tab is selected, an error is shown and
		// null is returned.
		final PathChange repoStr = repoTabs.findByPath(path);

		if (repoStr != null) {
			tabBar.setSelectedRepository(repoStr);
			ErrorDialogs.showError(
					"stdInitializeRepositoryAlreadyOpen",
					"Initialize",
					"The repository is already open.",
					"You are trying to initialize a repository which is already open. Did you possibly remove " +
							"the repository outside of NorteRex?",
					false, getErrorReporter()
			);
			return null;
		}

		// The tab is created in the initing state and tracked before its controls exist, so the
		// resolver knows the repository before the tab is shown.
		final PathChange newStr = repoTabs.create(path, path, OpenKind.initing);

		selectionManager.track(newRepo);
		app.getRepoResolver().updateRepositories(Collections.singleton(newRepo), getWindowType(), true);

		final RepoControls controls = repoTabs.getControls(newStr, true);
		tabBar.addRepository(newStr);
		tabBar.setSelectedRepository(newStr);
		historyPanel.update();

		// Each handler gets its own progress context rather than the one shared by the tab
		// manager.
		final ProgressContext progressContext = new ProgressContext(
				app,
				false,
				getErrorReporter()
		);

		return new InitializeHandler(this, controls, newRepo, progressContext, newStr);
	}

	/**
	 * Clone a repository in the current window.
	 */
	@Nullable
	public RepositoryCloner cloneRepository(@NotNull Repository5 newRepo, @NotNull RepoUrl webUrl) {
		final Path path = newRepo.getPath();
		final PathChange str = repoTabs.findByPath(path);

		if (str != null) {
			// An existing tab with no controls, no snapshot, no repository paths or no repository
			// info is removed and replaced by the clone. A fully loaded tab makes the clone fail
			// with an error.
			final RepoControls controls = repoTabs.getControls(str, false);
			final RepoModel model = controls != null ? controls.getSnapshot() : null;

			if ((model == null || model.getRepoPaths() == null || model.getRepoInfo() == null)) {
				repoTabs.remove(str);
			} else {
				tabBar.setSelectedRepository(str);
				ErrorDialogs.showError(
						"stdCloneRepositoryAlreadyOpen",
						"Clone",
						"The repository is already open.",
						"You are trying to clone into a directory for which a repository is already open. "
						+ "Did you possibly remove the directory outside of NorteRex?",
						false, getErrorReporter()
				);
				return null;
			}
		}

		final PathChange newStr = repoTabs.create(path, path, OpenKind.cloning);
		newStr.setWebUrl(webUrl);

		selectionManager.track(newRepo);
		app.getRepoResolver().updateRepositories(Collections.singleton(newRepo), getWindowType(), true);

		final RepoControls controls = repoTabs.getControls(newStr, true);

		// The previous tab for this path, or null, is passed so the new tab can be inserted
		// relative to it.
		tabBar.insertRepository(newStr, str);
		tabBar.setSelectedRepository(newStr);
		historyPanel.update();

		final ProgressContext progressContext = new ProgressContext(
				app,
				false,
				getErrorReporter()
		);

		return new CloneHandler(this, controls, newRepo, progressContext, newStr);
	}

	public void removeRepositories(@NotNull Set reposbase) {
		// Clears the selection first. The given repositories are shown only when the input is
		// non-empty, and the empty view is shown in every case.
		tabBar.setSelectedRepository(null);

		final Set repositories = ((Set<PathChange>) reposbase).stream()
				.map(repository -> repository.resolveIn(app.getRepoResolver()))
				.filter(repository -> repository != null)
				.collect(Collectors.toSet());

		if (reposbase.size() > 0) {
			selectionManager.showSelection(repositories);
		}
		selectionManager.showEmptyView();
	}

	/**
	 * Creates the handler that opens a submodule in this window.
	 */
	OpenSubmoduleHandler createOpenSubmoduleHandler() {
		// The tab for the repository that reports the submodule must exist. Opening the submodule
		// runs on the executor, and both the error dialog and the new tab are handled back on the
		// UI thread through the error target.
		return (toOpen, reporter) -> {
			final ControlTarget errorTarget = new ControlTarget(this, getErrorReporter());
			final PathChange container = Check.nonNull(repoTabs.findByPath(toOpen.getPath()));

			app.getExecutor().execute(() -> {
				final Path absSubmodulePathStr;
				try {
					absSubmodulePathStr = RepositoryOpener.open(toOpen.resolve(reporter), OpenOptions.defaults()).getRoot();
				} catch (final RepositoryOpenException | CommandFailedException e) {
					errorTarget.executeInEdt(errorReporter ->
							ErrorDialogs.showError(
									"stdOpenSubmoduleFailure",
									"Open Submodule",
									"Failed to open submodule.",
									e.getMessage(),
									false, errorReporter)
					);
					return;
				}

				errorTarget.executeInEdt(errorReporter -> openPath(absSubmodulePathStr, container));
			});
		};
	}

	/**
	 * Creates the handler that opens a repository path in this window.
	 */
	OpenRepositoryHandler createOpenHandler() {
		return (toOpen, reporter) -> {
			final ControlTarget errorTarget = new ControlTarget(this, getErrorReporter());
			final PathChange container = Check.nonNull(repoTabs.findByPath(toOpen.getPath()));

			// Runs no background work; the executor only hands the reporter's path back to the UI
			// thread.
			app.getExecutor().execute(() -> errorTarget.executeInEdt(errorReporter -> openPath(reporter.getPath(), container)));
		};
	}

	/**
	 * A path to a repository was opened, add a tab in this window.
	 *
	 * @param path                      Path of the opened repository.
	 * @param insertAfterPathOfPrevRepo Tab from which the path was opened.
	 */
	public void openPath(@NotNull Path path, @NotNull PathChange insertAfterPathOfPrevRepo) {
		// A path the resolver knows is opened by its repository root and inserted after the given
		// tab, and only a newly tracked repository is reported. An unknown path gets a tab keyed
		// by that path with the previous tab's target, appended at the end, and nothing is
		// reported to the resolver.
		final Repository5 repository = app.getRepoResolver().findRepository(path);

		if (repository != null) {
			final HashSet activated = new HashSet<>();
			final Path existingStr = repository.getPath();
			PathChange tab = repoTabs.findByPath(existingStr);

			if (tab == null) {
				tab = repoTabs.create(existingStr, existingStr, null);
				tabBar.addRepositoryAfter(tab, insertAfterPathOfPrevRepo);
				addIfNeeded(repository, activated);
			}

			app.getRepoResolver().updateRepositories(activated, getWindowType(), true);
			tabBar.setSelectedRepository(tab);
			historyPanel.update();
		} else {
			PathChange tab = repoTabs.findByPath(path);
			if (tab == null) {
				tab = repoTabs.create(insertAfterPathOfPrevRepo.getTarget(), path, null);
				tabBar.addRepository(tab);
			}

			tabBar.setSelectedRepository(tab);
			historyPanel.update();
		}
	}

	private void addIfNeeded(final Repository5 repository, final Set updated) {
		// Adds the repository only when this call started tracking it, so repositories already
		// tracked are not reported again.
		final boolean activated = selectionManager.track(repository);
		if (activated) {
			updated.add(repository);
		}
	}

	private void collectClosable(@NotNull Collection tabsToClosePaths, @Nullable PathChange selectedPathStr,
								 @NotNull Set possiblyDeactivated) {
		for (final PathChange str : (Collection<PathChange>) tabsToClosePaths) {
			// Skips null entries, the selected tab and any tab repoTabs refuses to close.
			if (str != null && str != selectedPathStr && repoTabs.isClosable(str)) {
				collectRepository(str, possiblyDeactivated);
			}
		}
	}

	/**
	 * Closes the given repository tab.
	 */
	private void collectRepository(@NotNull PathChange tabPath, @NotNull Set activated) {
		final Repository5 repository = tabPath.resolveIn(app.getRepoResolver());

		// Only repositories selectionManager had selected are collected for the resolver update.
		if (repository != null && selectionManager.isSelected(repository)) {
			activated.add(repository);
		}

		// The layout is saved before the tab leaves the tab bar and then the tab manager.
		viewConfig.saveLayout();
		tabBar.removeRepository(tabPath);

		repoTabs.remove(tabPath);
	}

	/**
	 * Update the title to reflect the selected tab.
	 */
	void updateTitle() {
		final StringBuilder builder = new StringBuilder();
		final PathChange container = tabBar.getSelectedRepository();

		// With a selected tab, the title starts with its formatted label and source followed by "
		// - ", then the app name and build info.
		if (container != null) {
			builder.append(formatTitle(tabBar.getRepositoryLabel(container), container.getSource()));
			builder.append(" - ");
		}
		appendTitle(builder, TabMode.standard, ProductInfo.getAppName());
		BuildInfo.appendBuildInfo(app.getDateFormatProvider().getDateFormatter(), builder);

		getShell().setText(builder.toString());
	}

	private void flushPending() {
		final AcceleratorRegistry accelerators = app.getAccelerators();
		// Registers every menu action with the accelerators, then has each tab's controls register
		// their own menu actions.
		for (Action2 action : menuBuilder.getActions()) {
			accelerators.register(action);
		}

		repoTabs.forEachControls(RepoControls::registerMenuActions);
	}
}
