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

    @Nullable
    private norterex.AgentServices agentServices;

    /** The agents, their runs and the deletion of their conversations; made on first use. */
    @NotNull
    public synchronized norterex.AgentServices getAgentEnvironment() {
        if (agentServices == null) {
            agentServices = new norterex.AgentServices(executor, state.getSettings().getStore().getDirectory(),
                                                       state.getSettings().getGitSettings().getExecutable(), workflowSettings, notesStore);
        }
        return agentServices;
    }
}
