/*
 * Holds the services that the application's Preferences and tools share. Most are built once in
 * the constructor from the settings' store, the executor and the notifier. The tool configuration
 * and the agent configuration file are instead read on first request, inside synchronized getters,
 * from the store's directory as YAML. Both loads are handed the same usedFiles set.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** The services of the running application that its Preferences dialog and tools share (AppContext.getSession). */
public final class AppSession {
    @NotNull
    private final AppSettings settings;
    @NotNull
    private final LicenseInfo license;
    @NotNull
    private final ActionList2 usageTracker;
    private final BackgroundTasks taskRunner = new BackgroundTasks();
    @NotNull
    private final ToolLauncher toolLauncher;
    @NotNull
    private final ViewContext viewContext;
    @NotNull
    private final FontProvider fontProvider;
    private final SettingsCatalog settingsCatalog = new SettingsCatalog();
    @NotNull
    private final PreferencesContext preferencesContext;
    @NotNull
    private final AgentRunRegistry agents;
    @NotNull
    private final AppEnvironment installation;
    // The settings files in use (tools.yml, ai.yml).
    private final Set usedFiles = new HashSet();
    /**
     * Stays null until the first getToolConfig call; it is read and written only inside that
     * synchronized method.
     */
    private ToolConfig toolConfig;
    private CodexConfigFile agentConfigFile;

    /**
     * The executor is not kept in a field; only the viewContext lambda captures it. The restarter
     * is passed on as a Supplier, so no Restarter is obtained here.
     */
    public AppSession(@NotNull AppSettings settings, @NotNull Executor executor, @NotNull LicenseInfo license,
                      @NotNull Notifier notifier, @NotNull Preferences preferences, @NotNull ActionList2 usageTracker,
                      @NotNull AgentRunRegistry agents, @NotNull AppEnvironment installation, @NotNull Supplier<Restarter> restarter) {
        this.settings = settings;
        this.license = license;
        this.usageTracker = usageTracker;
        // ToolLauncher and FontProvider work on the same UserConfigStore that the settings read
        // from.
        this.toolLauncher = new ToolLauncher(settings.getStore());
        // ViewContext is given as a lambda, so its single method hands back this session's
        // executor.
        this.viewContext = () -> executor;
        this.fontProvider = new FontProvider(settings.getStore());
        this.preferencesContext = new PreferencesContext(notifier, preferences, restarter);
        this.agents = agents;
        this.installation = installation;
    }

    /** The external tools of tools.yml in the settings folder, with the default tools of this system added; read on first use. */
    @NotNull
    public synchronized ToolConfig getToolConfig() {
        // Because the method is synchronized, two threads asking at once do not both load. Later
        // calls return the cached instance.
        if (toolConfig == null) {
            toolConfig = ToolConfig.load(settings.getStore().getDirectory(), ConfigFormat.YAML, usedFiles);
            // Obsolete tools are dropped once, right after loading, before any caller sees the
            // config.
            toolConfig.removeObsoleteTools(installation);
        }
        return toolConfig;
    }

    /** The AI settings and the agents' settings of ai.yml in the settings folder; read on first use. */
    @NotNull
    public synchronized CodexConfigFile getAgentConfigFile() {
        if (agentConfigFile == null) {
            // The agent run registry goes into the file object at creation, so every later caller
            // shares the same registry.
            agentConfigFile = CodexConfigFile.create(settings.getStore().getDirectory(), ConfigFormat.YAML, usedFiles, agents);
        }
        return agentConfigFile;
    }

    @NotNull
    public ToolLauncher getToolLauncher() {
        return toolLauncher;
    }

    @NotNull
    public BackgroundTasks getTaskRunner() {
        return taskRunner;
    }

    @NotNull
    public ViewContext getViewContext() {
        return viewContext;
    }

    /** The settings the Preferences edit. */
    @NotNull
    public AppSettings getRepoSettings() {
        return settings;
    }

    @NotNull
    public FontProvider getFontProvider() {
        return fontProvider;
    }

    @NotNull
    public SettingsCatalog getSettingsCatalog() {
        return settingsCatalog;
    }

    @NotNull
    public LicenseInfo getLicenseInfo() {
        return license;
    }

    @NotNull
    public PreferencesContext getPreferencesContext() {
        return preferencesContext;
    }

    /** The usage counters. */
    @NotNull
    public ActionList2 getUsageTracker() {
        return usageTracker;
    }
}
