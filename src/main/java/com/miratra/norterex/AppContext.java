package com.miratra.norterex;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.transport.ssh.SshAskPassUi;

import norterex.AcceleratorRegistry;
import norterex.ActionList2;
import norterex.ActionRegistry;
import norterex.AppSettings;
import norterex.AppState;
import norterex.ConfigStore;
import norterex.Preferences;
import norterex.ErrorLog;
import norterex.LicenseInfo;
import norterex.Notifier;
import norterex.RepositoryResolver;
import norterex.TabBar;

/** The services and places of the running application that its windows, commands and helpers reach. */
public final class AppContext {
    private final int pipePort;
    @NotNull
    private final SshAskPassUi askPassUi;
    private final TabBar tabBar = new TabBar();
    // Background work of the windows and commands (loading, git commands, dictation); daemon threads end with the program.
    private final ExecutorService executor = Executors.newCachedThreadPool(Thread.ofPlatform().name("NorteRex worker ", 1).daemon().factory());

    private final LicenseInfo license = new LicenseInfo(null, null);
    private final ErrorLog errorLog = new ErrorLog();
    private final Notifier notifier = new Notifier(errorLog, tabBar);

    @NotNull
    private final AppState state;
    @NotNull
    private final RepositoryResolver repoResolver;
    private final ActionRegistry actionRegistry = new ActionRegistry();
    private final ActionList2 metrics = new ActionList2();
    private final AcceleratorRegistry accelerators = new AcceleratorRegistry(actionRegistry);
    @NotNull
    private final Preferences preferences;
    @Nullable
    private ConfigStore configStore;

    public AppContext(int pipePort, @NotNull SshAskPassUi askPassUi, @NotNull AppState state) {
        this.pipePort = pipePort;
        this.askPassUi = askPassUi;
        this.state = state;
        this.repoResolver = new RepositoryResolver(state.getRepoMap());
        this.preferences = new Preferences(state.getSettings().getStore());
    }

    /** The port of the localhost server that the helper programs talk to. */
    public int getPipePort() {
        return pipePort;
    }

    /** Asks the user for the passwords that the SSH helpers of git commands need. */
    @NotNull
    public SshAskPassUi getAskPassUi() {
        return askPassUi;
    }

    /** The settings, known repositories and window groups. */
    @NotNull
    public AppState getState() {
        return state;
    }

    /** The known repositories as the main windows look them up and open them. */
    @NotNull
    public RepositoryResolver getRepoResolver() {
        return repoResolver;
    }

    /** The open main windows and pages. */
    @NotNull
    public TabBar getTabBar() {
        return tabBar;
    }

    /** Runs background work off the UI thread. */
    @NotNull
    public ExecutorService getExecutor() {
        return executor;
    }

    @NotNull
    public ExecutorService getExecutorService() {
        return getExecutor();
    }

    /** Puts the text on the clipboard (the Copy items of the menus). */
    public void copyText(@NotNull String text) {
        norterex.Cleanup.copyToClipboard(text);
    }

    /** The licence the program runs under: it reads none, so it runs unlicensed. */
    @NotNull
    public LicenseInfo getLicense() {
        return license;
    }

    /** Shows notices over the active window. */
    @NotNull
    public Notifier getNotifier() {
        return notifier;
    }

    /** The notices that wait for a window to show them. */
    @NotNull
    public ErrorLog getErrorLog() {
        return errorLog;
    }

    /** The macOS application bundle this program runs from, or null. */
    @Nullable
    public Path getAppBundlePath() {
        return null;
    }

    /** The folder this program is installed in (the one an update replaces). */
    @NotNull
    public Path getApplicationRoot() {
        return norterex.Bootloader.getInstallRoot();
    }

    @Nullable
    private norterex.Restarter restarter;

    /** The program's restarter (Help's installed update, the Preferences' restart notice); made on first use, so it finds the installation's launcher then. */
    @NotNull
    public synchronized norterex.Restarter getRestarter() {
        if (restarter == null) {
            restarter = new norterex.LauncherRestarter(this, new norterex.WindowsClosingRestartHandler(this), getPipePort());
        }
        return restarter;
    }

    private final norterex.OutputHost outputHost = new norterex.OutputHost();

    /** The record of the git commands the tasks ran (their workflow log), which Window > Output shows. */
    @NotNull
    public norterex.OutputHost getOutputHost() {
        return outputHost;
    }

    /** The program's data folder (the settings folder), where debug files such as heap dumps are written. */
    @NotNull
    public Path getDataDirectory() {
        return state.getSettings().getStore().getDirectory();
    }

    @Nullable
    private norterex.WorktreeManager worktreeManager;

    /**
     * The work trees of the open repositories, watched by the program's file monitor; a change of one is told to the
     * windows (those that are WorktreeNotifiers) showing another work tree of the same repository.
     */
    @NotNull
    public synchronized norterex.WorktreeManager getWorktreeManager() {
        if (worktreeManager == null) {
            // the NIO monitor keeps its trigger folder there
            final Path tempDir = Path.of(System.getProperty("java.io.tmpdir"));
            worktreeManager = new norterex.WorktreeManager(
                    new norterex.AgentWorktreeStore(() -> state.getSettings().getGitSettings().getExecutable()),
                    getConfigStore(),
                    norterex.FileMonitor2.create(null, tempDir, new FileMonitorExclusions(notifier,
                            () -> state.getSettings().getGitSettings().getExecutableOrDefault(),
                            // the other work trees registered below a work tree: watched on their own
                            root -> {
                                final java.util.Set<Path> nested = new java.util.HashSet<>(worktreeManager.findRoots((Path) root, true));
                                nested.addAll(worktreeManager.findRoots((Path) root, false));
                                nested.remove(root);
                                return nested;
                            }), "worktrees", executor),
                    executor,
                    () -> tabBar.getDisplay().isDisposed(),
                    (root, reporter, labelChanged, stampUpdated) -> {
                        for (norterex.Page page : tabBar.getItems()) {
                            if (page instanceof norterex.WorktreeNotifier window) {
                                window.notifyWorktreeChanged(root, reporter, labelChanged, stampUpdated);
                            }
                        }
                    });
        }
        return worktreeManager;
    }

    private boolean toolDefaultsAdded;

    /** The external tools of tools.yml (the Preferences' ones); the platform's default tools are added on first use. */
    @NotNull
    public synchronized norterex.ToolConfig getToolConfig() {
        final norterex.ToolConfig toolConfig = getSession().getToolConfig();
        if (!toolDefaultsAdded) {
            toolDefaultsAdded = true;
            toolConfig.removeObsoleteTools(this::getAppBundlePath);
        }
        return toolConfig;
    }

    /** The action ids of the windows with their labels, shortcuts and toolbar groups. */
    @NotNull
    public ActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    /** The usage counters. */
    @NotNull
    public ActionList2 getMetrics() {
        return metrics;
    }

    /** What the config file editor checks edited files with. */
    public norterex.EditContext getEditContext() {
        return new norterex.EditContext(getExecutor());
    }

    /** Gives the windows' actions their shortcuts. */
    @NotNull
    public AcceleratorRegistry getAccelerators() {
        return accelerators;
    }

    /** The settings file's store, which the preferences' Low-level Properties page edits. */
    @NotNull
    public norterex.UserConfigStore getUserConfig() {
        return state.getSettings().getStore();
    }

    /** The user's settings file. */
    @NotNull
    public AppSettings getConfig() {
        return state.getSettings();
    }

    /** The remembered state of the windows' panes (layout weights, filters, sort orders), beside the settings file. */
    @NotNull
    public synchronized ConfigStore getConfigStore() {
        if (configStore == null) {
            configStore = new ConfigStore(state.getSettings().getStore().getDirectory().resolve("ui.properties"));
        }
        return configStore;
    }

    @Nullable
    private norterex.WorkingTreeSettings workingTreeSettings;

    /** Which files the working-tree files panes list besides the changed ones. */
    @NotNull
    public synchronized norterex.WorkingTreeSettings getWorkingTreeSettings() {
        if (workingTreeSettings == null) {
            workingTreeSettings = new norterex.WorkingTreeSettings(getConfigStore());
        }
        return workingTreeSettings;
    }

    @Nullable
    private norterex.PanelEnvironment themeContext;

    /** The text components' settings for the merge editor (font, colours, language names); its panels hear of their changes. */
    @NotNull
    public synchronized norterex.PanelEnvironment getThemeContext() {
        if (themeContext == null) {
            themeContext = new ThemeContextImpl(executor, new norterex.TextComponentSettings(preferences), preferences);
        }
        return themeContext;
    }

    /** The user's preferences, kept in the settings file; listeners hear of changes by key. */
    @NotNull
    public Preferences getPreferences() {
        return preferences;
    }

    private final norterex.DataStore store = new norterex.DataStore();
    private final norterex.Session session = new norterex.Session();

    /** A session for a window's commands: the shared one if {@code reuse}, else a new one. */
    @NotNull
    public norterex.Session createSession(boolean reuse, @NotNull norterex.ErrorReporter reporter) {
        return reuse ? session : new norterex.Session();
    }

    @NotNull
    public norterex.DataStore getStore() {
        return store;
    }

    private final norterex.FileFilterSettings fileFilterSettings = new norterex.FileFilterSettings();

    /** The search options of the file lists. */
    @NotNull
    public norterex.FileFilterSettings getFileFilterSettings() {
        return fileFilterSettings;
    }

    // The dates of the lists and details: "Today 09:23", "Yesterday 23:42", else "Jan 12, 2009" in the default locale.
    private final norterex.DateFormatConfig dateFormatConfig = new norterex.DateFormatConfig(
            java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM), java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT), true);
    @Nullable
    private norterex.DateFormatter dateFormatter;

    /** The fonts and sizes of the details panes, from the theme. */
    @NotNull
    public norterex.ViewSettings getFonts() {
        return new norterex.ViewSettings(norterex.Cleanup.getTheme());
    }

    @NotNull
    public synchronized norterex.DateFormatProvider getDateFormatProvider() {
        if (dateFormatter == null) {
            dateFormatter = norterex.VerboseDateFormat.create(dateFormatConfig);
        }
        norterex.DateFormatter formatter = dateFormatter;
        return new norterex.DateFormatProvider() {
            @Override
            public @NotNull norterex.DateFormatConfig getContext() {
                return dateFormatConfig;
            }

            @Override
            public @NotNull norterex.DateFormatter getDateFormatter() {
                return formatter;
            }
        };
    }

    /** How the panes show values (their date format). */
    @NotNull
    public norterex.DisplaySettings getDisplaySettings() {
        return new norterex.DisplaySettings(getDateFormatProvider());
    }

    /** The options of the standard windows' branch lists, kept in the settings file. */
    @NotNull
    public norterex.BranchViewOptions getBranchViewOptions() {
        return new norterex.BranchViewOptions(getUserConfig());
    }

    // The notes' workflows of all windows: the known ones, and those started and not looked at since (told on the UI thread).
    private final norterex.WorkflowStore workflowSettings = new norterex.WorkflowStore(norterex.WorkflowStoreBackend.EMPTY);
    private final norterex.WorkflowExecutor notesStore = new norterex.WorkflowExecutor(norterex.Cleanup::asyncExec);

    @NotNull
    public norterex.WorkflowStore getWorkflowSettings() {
        return workflowSettings;
    }

    @NotNull
    public norterex.WorkflowExecutor getNotesStore() {
        return notesStore;
    }

    // The log graphs' settings (sort order, compaction, filter history); kept for the session, as the AI settings.
    private final norterex.CommitViewSettings commitViewSettings = new norterex.CommitViewSettings(new norterex.AgentEnvironment());

    @NotNull
    public norterex.CommitViewSettings getCommitViewSettings() {
        return commitViewSettings;
    }

    /** Tells a view's listeners when the preferences changed, so it draws its dates and texts again. */
    @NotNull
    public norterex.ChangeNotifier getDisplayChanges() {
        return (owner, listener) -> {
            final norterex.SettingsListener settingsListener = key -> listener.run();
            preferences.listen("settings.preferences", settingsListener);
            owner.addListener(org.eclipse.swt.SWT.Dispose, e -> preferences.unlisten(settingsListener));
        };
    }

    private norterex.PeopleStyles styleCache;
    private norterex.CommitChangeSets nodeSource;

    /** The styles the log views draw their people with. */
    @NotNull
    public synchronized norterex.PeopleStyles getStyleCache() {
        if (styleCache == null) {
            styleCache = new norterex.PeopleStyles(getDisplayChanges());
        }
        return styleCache;
    }

    /** The overlap engine of the log views' Overlap column; made on first use if {@code create}, else null until then. */
    @Nullable
    public synchronized norterex.CommitChangeSets getNodeSource(boolean create, @NotNull norterex.ErrorReporter reporter) {
        if (nodeSource == null && create) {
            nodeSource = new norterex.CommitChangeSets();
        }
        return nodeSource;
    }

    @Nullable
    private norterex.AgentServices agentServices;
    private final norterex.AgentRunRegistry agentRegistry = norterex.AgentRunRegistry.createDefault();

    private final norterex.CommitLoader commitLoader = new norterex.CommitLoader();
    private final norterex.CiService ciService = new norterex.CiService();

    /** Loads the repositories' pull requests for the repository tabs' models. */
    @NotNull
    public norterex.CommitLoader getCommitLoader() {
        return commitLoader;
    }

    /** The CI servers the repository tabs' models read build states from. */
    @NotNull
    public norterex.CiService getCiService() {
        return ciService;
    }

    /** The agents, their runs and the deletion of their conversations; made on first use. */
    @NotNull
    public synchronized norterex.AgentServices getAgentEnvironment() {
        if (agentServices == null) {
            agentServices = new norterex.AgentServices(executor, agentRegistry, getSession().getAgentConfigFile().getSessionStore(),
                                                       state.getSettings().getGitSettings().getExecutable(), workflowSettings, notesStore);
        }
        return agentServices;
    }

    /** Whether AI is enabled and the consents given per repository: the settings of ai.yml, which the Preferences change. */
    @NotNull
    public norterex.AiSettings getAiSettings() {
        return getSession().getAgentConfigFile().getSettingsStore();
    }

    @Nullable
    private norterex.AppSession appSession;
    private final norterex.HostEnvironment hostEnvironment = new norterex.HostEnvironment();
    private final norterex.WindowManager windowManager = new norterex.WindowManager();
    @Nullable
    private norterex.PrivacyContext privacyContext;
    @Nullable
    private norterex.AcceleratorSource acceleratorSource;

    /** The services the Preferences dialog and the tools share; made on first use. */
    @NotNull
    public synchronized norterex.AppSession getSession() {
        if (appSession == null) {
            appSession = new norterex.AppSession(state.getSettings(), executor, license, notifier, preferences, metrics,
                                                     agentRegistry, this::getAppBundlePath, this::getRestarter);
        }
        return appSession;
    }

    @NotNull
    public norterex.HostEnvironment getHostEnvironment() {
        return hostEnvironment;
    }

    @NotNull
    public synchronized norterex.PrivacyContext getPrivacyContext() {
        if (privacyContext == null) {
            privacyContext = new norterex.PrivacyContext(state.getSettings().getStore());
        }
        return privacyContext;
    }

    /** The commands and their shortcuts, as the Preferences edit them. */
    @NotNull
    public synchronized norterex.AcceleratorSource getAcceleratorSource() {
        if (acceleratorSource == null) {
            acceleratorSource = new norterex.AcceleratorSource(actionRegistry, state.getSettings().getStore());
        }
        return acceleratorSource;
    }

    private final norterex.AppEvents events = new norterex.AppEvents();

    /** The application's window events. */
    @NotNull
    public norterex.AppEvents getEvents() {
        return events;
    }

    @NotNull
    public norterex.WindowManager getWindowManager() {
        return windowManager;
    }

    /** The main window opened first of those still open, or null. */
    @Nullable
    public norterex.Page getMainWindow() {
        final java.util.List<norterex.Page> windows = tabBar.getItems();
        return windows.isEmpty() ? null : windows.getFirst();
    }

    @Nullable
    private norterex.PreferencesOpener preferencesOpener;

    /** Opens the Preferences dialog (once at a time). */
    @NotNull
    public synchronized norterex.PreferencesOpener getPreferencesOpener() {
        if (preferencesOpener == null) {
            preferencesOpener = new norterex.PreferencesOpener(this);
        }
        return preferencesOpener;
    }

    @Nullable
    private norterex.CloneOpener repoOpener;

    /** Clones a repository URL from a link into a folder the user picks. */
    @NotNull
    public synchronized norterex.CloneOpener getRepoOpener() {
        if (repoOpener == null) {
            repoOpener = new norterex.CloneOpener(this);
        }
        return repoOpener;
    }
}
