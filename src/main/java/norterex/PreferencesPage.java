/*
 * Builds the preferences dialog from many panels, each backed by a settings object passed into the
 * constructor, and applies all of them when the user confirms. Several panels can be hidden
 * through static Settings switches that are read once, when the class loads; a hidden panel's
 * field stays null and later uses check for that. Confirming runs a chain of steps that each hand
 * control on through a callback: executables validation, Git settings, AI integration, then proxy
 * confirmation. Only the last callback applies every panel and closes the dialog. After closing,
 * isChanged, isLocaleChanged and hasPendingRestart report the outcome to the close listener.
 */
package norterex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PreferencesPage
  extends PageBase
{
  private static final boolean acceleratorsVisible = Settings.getBoolean("preferences.accelerators.visible", true);
  private static final boolean executablesVisible = Settings.getBoolean("preferences.executables.visible", true);
  private static final boolean externalToolsVisible = Settings.getBoolean("preferences.externalTools.visible", true);
  private static final boolean compareToolsVisible = Settings.getBoolean("preferences.compareTools.visible", true);
  private static final boolean conflictSolverVisible = Settings.getBoolean("preferences.conflictSolver.visible", true);
  private static final boolean spellCheckVisible = Settings.getBoolean("preferences.spellCheck.visible", true);
  private static final boolean proxyVisible = Settings.getBoolean("preferences.proxy.visible", true);
  private static final boolean updateCheckVisible = Settings.getBoolean("preferences.updateCheck.visible", true);
  /**
   * The bugReports key supplies the default for the privacy key, and both fall back to true.
   */
  private static final boolean privacyVisible = Settings.getBoolean("preferences.privacy.visible", Settings.getBoolean("preferences.bugReports.visible", true));
  private static final boolean propertiesVisible = Settings.getBoolean("preferences.properties.visible", true);

  /**
   * Passed to the locale panel's apply step; hasPendingRestart reports whether it has been set.
   */
  private final ChangeFlag changeTracker = new ChangeFlag();
  final AppSettings app;
  private final UserConfigStore userConfig;
  private final ExecutablesPanel executablesPanel;
  private final GitSettingsPanel gitSettingsPanel;
  private final MergeToolsPanel mergeToolsPanel;
  private final SettingsPanel settingsPanel;
  private final LocalePanel localePanel;
  private final TextEditorsPanel textEditorsPanel;
  private final ExternalToolsPanel externalToolsPanel;
  private final ColorPanel colorPanel;
  private final FontPanel fontPanel;
  private final KeyMapPanel keyMapPanel;
  private final NotificationPanel notificationPanel;
  private final HistoryPrefsPanel historyPanel;
  private final ToolConfigPanel toolConfigPanel;
  private final CompareToolsPanel compareToolsPanel;
  private final ConflictSolverPrefsPanel conflictSolverPanel;
  private final SpellCheckPanel spellCheckPanel;
  private final AiIntegrationPage aiIntegrationPage;
  /**
   * Holds one agent page for each agent the detector host listed when this page was built;
   * createAgents returns it as an immutable copy.
   */
  private final List agents;
  /**
   * The repository id used to preselect an agent page; it is null for origin-based opens.
   */
  @Nullable private final String backendName;
  private final ProxyPanel proxyPanel;
  private final UpdateCheckPanel updateCheckPanel;
  private final PrivacyPanel privacyPanel;
  private final PropertiesPanel propertiesPanel;
  private final AcceleratorsPanel acceleratorsPanel;
  /**
   * Both outcome flags are written during applySettings and read by the close listener once the
   * dialog has closed.
   */
  private boolean changed;
  private boolean localeChanged;

  public PreferencesPage(ViewContext shell, BackgroundTasks backgroundTasks, ToolConfig externalToolConfig, AppSettings editorManager, FontProvider fontManager, ToolLauncher externalToolManager, CodexConfigFile config, AgentDetectorHost agentManager, SettingsCatalog configFactory, UserConfigStore userConfig, Executor pool, LicenseInfo licenseInfo, HostEnvironment settings, PrivacyContext privacyContext, AcceleratorSource acceleratorProvider, @NotNull LazyRef dialogLock, PreferencesContext page, @Nullable String backendName, @NotNull ErrorReporter dialogContext)
  {
    super(67696, "sgPreferences", dialogLock, dialogContext);

    this.app = editorManager;
    this.userConfig = userConfig;
    this.backendName = backendName;
    setTitle("Preferences");

    // If the default repository config cannot be read, the failure is only logged. Both
    // GitSettingsPanel.create and AiIntegrationPage.create then receive a null store.
    Repository repositoryConfigStore = null;
    
    FileSystemAccess repositoryContext = FileSystemAccess.create(null, null);
    
    try
    {
      repositoryConfigStore = Repository.openDefault(repositoryContext);
    }
    catch (AiConfigException e)
    {
      LoggerFactory.getLogger("preferences.userconfig").warn("failed to read user config", e);
    }

    // This width limit scales with the control's display factor; for example, a factor of 2 gives
    // 1000.
    int maxWidth = 500 * ColorKeys.getScale(getControl());
    
    this.settingsPanel = new SettingsPanel(editorManager, configFactory);
    this.colorPanel = new ColorPanel(editorManager);
    this.fontPanel = new FontPanel(fontManager);
    this.keyMapPanel = new KeyMapPanel(editorManager.getGeneralSettings());
    this.notificationPanel = new NotificationPanel(editorManager.getNotificationSettings());
    this.executablesPanel = executablesVisible ? new ExecutablesPanel(settings, editorManager, pool, maxWidth, dialogContext) : null;
    this.gitSettingsPanel = GitSettingsPanel.create(repositoryConfigStore, repositoryContext, maxWidth, dialogContext);
    this.mergeToolsPanel = new MergeToolsPanel(editorManager, shell, backgroundTasks, externalToolManager, editorManager, dialogContext);
    this.historyPanel = new HistoryPrefsPanel(editorManager.getGeneralSettings());

    Locale locale;
    
    // A locale override takes precedence over the value stored in the user config.
    if (LocaleSettings.getOverride() != null)
    {
      locale = LocaleSettings.getOverride();
    }
    else
    {
      locale = LocaleSettings.parse(userConfig.get(LocaleSettings.LOCALE_KEY));
    }
    
    this.localePanel = new LocalePanel(editorManager, locale, dialogContext);
    this.textEditorsPanel = new TextEditorsPanel(editorManager.getTextEditorSettings(), "Built-in Text Editors", true, page.getEditorRegistry(), dialogContext);

    this.externalToolsPanel = new ExternalToolsPanel(externalToolManager, maxWidth, pool, dialogContext);
    // The tool config's scope is set only when the tools panel exists. SettingsSource reads the
    // page's app settings each time the scope is queried.
    if (externalToolsVisible)
    {
      externalToolConfig.setScope(createSettingsSource(settings));
      this.toolConfigPanel = new ToolConfigPanel(externalToolConfig, settings, maxWidth, dialogContext);
    }
    else
      this.toolConfigPanel = null;
    this.compareToolsPanel = (compareToolsVisible ? new CompareToolsPanel(editorManager.getGeneralSettings().getCompareTools(), maxWidth, dialogContext) : null);
    this.conflictSolverPanel = (conflictSolverVisible ? new ConflictSolverPrefsPanel(editorManager.getGeneralSettings().getConflictSolvers(), maxWidth, dialogContext) : null);
    this.spellCheckPanel = (spellCheckVisible ? new SpellCheckPanel(editorManager.getSpellCheckSettings(), dialogContext) : null);
    this.aiIntegrationPage = AiIntegrationPage.create(config, repositoryConfigStore, repositoryContext, maxWidth);
    this.agents = createAgents(config, agentManager, pool, dialogContext);
    this.proxyPanel = (proxyVisible ? new ProxyPanel(editorManager.getProxySettings(), ProductInfo.getAppVersion(), "The proxy is primarily used for the " + UpdateStrings.getCheckForNewVersionTooltip() + ". It will also be used for Git HTTP(s) connections if no reasonable system proxy configuration seems to be present already (see documentation for details).", maxWidth, dialogContext) : null);

    LicenseType licenseType = licenseInfo.getType();
    // Only professional and non-commercial licenses pass true for this argument; every other
    // license type passes false.
    this.updateCheckPanel = (updateCheckVisible ? new UpdateCheckPanel(editorManager.getUpdateSettings(), (licenseType == LicenseType.professional) || (licenseType == LicenseType.nonCommercial), false, true, ProductInfo2.getInstance().isPreRelease(), UpdateChannelType.DEFAULT) : null);

    this.privacyPanel = (privacyVisible ? new PrivacyPanel(editorManager, privacyContext, false, settings) : null);
    this.propertiesPanel = (propertiesVisible ? new PropertiesPanel(userConfig, maxWidth, dialogContext) : null);

    this.acceleratorsPanel = (acceleratorsVisible ? new AcceleratorsPanel(acceleratorProvider.getCommands(), acceleratorProvider.getBindings(), acceleratorProvider.getDefaultBindings(), dialogContext) : null);
  }

  @Override
  protected void createPages(@NotNull Composite parent)
  {
    // Pages are added in display order. Passing a Row returned by an earlier addPage places the
    // page with that row's entry, and passing null gives it no row.
    addPage(this.settingsPanel, null, parent);
    Row commonRow = addPage(this.colorPanel, null, parent);

    if (this.fontPanel != null)
    {
      addPage(this.fontPanel, commonRow, parent);
    }
    
    Row generalRow = addPage(this.keyMapPanel, commonRow, parent);

    addPage(this.notificationPanel, generalRow, parent);
    addPage(this.historyPanel, generalRow, parent);

    if (this.executablesPanel != null)
    {
      addPage(this.executablesPanel, commonRow, parent);
    }
    
    if (this.gitSettingsPanel != null)
    {
      addPage(this.gitSettingsPanel, commonRow, parent);
    }
    
    addPage(this.mergeToolsPanel, commonRow, parent);

    Row editorRow = addPage(this.localePanel, null, parent);
    addPage(this.textEditorsPanel, editorRow, parent);

    if (this.spellCheckPanel != null)
    {
      addPage(this.spellCheckPanel, editorRow, parent);
    }
    
    if (this.acceleratorsPanel != null)
    {
      addPage(this.acceleratorsPanel, null, parent);
    }
    
    addPage(this.externalToolsPanel, null, parent);

    // toolsRow stays null when the tool config panel is hidden, so the compare and conflict pages
    // are then added without a row.
    Row toolsRow = null;
    
    if (this.toolConfigPanel != null)
    {
      toolsRow = addPage(this.toolConfigPanel, null, parent);
    }
    
    if (this.compareToolsPanel != null)
    {
      addPage(this.compareToolsPanel, toolsRow, parent);
    }
    
    if (this.conflictSolverPanel != null)
    {
      addPage(this.conflictSolverPanel, toolsRow, parent);
    }

    Row agentRow = addPage(this.aiIntegrationPage, null, parent);

    // Every agent page is placed in the AI integration page's row.
    for (Object agent1 : this.agents)
    {
      AgentProcess agent;
      
      agent = (AgentProcess)agent1;
      addPage(agent, agentRow, parent);
    }

    if (this.proxyPanel != null)
    {
      addPage(this.proxyPanel, null, parent);
    }
    
    if (this.updateCheckPanel != null)
    {
      addPage(this.updateCheckPanel, null, parent);
    }
    
    if (this.privacyPanel != null)
    {
      addPage(this.privacyPanel, null, parent);
    }
    
    if (this.propertiesPanel != null)
    {
      addPage(this.propertiesPanel, null, parent);
    }
  }

  @Override
  protected void onOpened()
  {
    super.onOpened();

    // For a repository-specific open, the first agent page whose name equals backendName is
    // started and the search stops. If nothing matches, a BootstrapException is thrown, so the id
    // must match one of the agents built in the constructor.
    if (this.backendName != null)
    {
      for (Object agent1 : this.agents)
      {
        AgentProcess agent;
        
        agent = (AgentProcess)agent1;
        
        if (agent.getName().equals(this.backendName))
        {
          agent.start();
          return;
        }
      }

      throw new BootstrapException("Unknown Agent preferences backend: " + this.backendName);
    }
  }

  @Override
  protected void createButtonBar(@NotNull ButtonBar buttonBar)
  {
    buttonBar.addHint("*) these options require an application restart to be applied");
    super.createButtonBar(buttonBar);
  }

  @Override
  protected void onOk()
  {
    // super.onOk is not called here. finishApply calls it at the end of the chain, so the dialog
    // stays open while a step is pending and also when applying fails.
    applyAll();
  }

  @Override
  protected void pageSelected(@NotNull Named page)
  {
    // The executables list is refreshed every time its page is selected.
    if (page == this.executablesPanel)
    {
      this.executablesPanel.refresh();
    }
  }

  @Override
  protected boolean selectEntry(@NotNull String id, @NotNull String query)
  {
    // Only the properties page supports selecting an entry. The result is false when that page is
    // hidden, when the id is a different page's, or when the panel finds no match for the query.
    return (this.propertiesPanel != null) && (id.equals(this.propertiesPanel.getId())) && (this.propertiesPanel.select(query));
  }

  public boolean isChanged()
  {
    return this.changed;
  }

  public boolean isLocaleChanged()
  {
    return this.localeChanged;
  }

  public boolean hasPendingRestart()
  {
    return this.changeTracker.isSet();
  }

  private ToolScope createSettingsSource(HostEnvironment settings)
  {
    return new SettingsSource(this, settings);
  }

  // Each step may continue asynchronously; the settings are stored only after all steps have passed.
  private void applyAll()
  {
    // Each step receives the next step as its callback. If a step never calls it, the chain stops
    // before any setting is applied.
    Runnable finishTask = () -> applyAfterExecutables();

    if (this.executablesPanel != null)
    {
      this.executablesPanel.validate(finishTask, new WindowTarget(this));
    }
    else
    {
      finishTask.run();
    }
  }

  /**
   * Applies the Git settings panel and then continues with the AI integration step, or continues
   * at once when that panel is absent.
   */
  private void applyAfterExecutables()
  {
    Runnable finishTask = () -> applyAfterExternalTools();

    if (this.gitSettingsPanel != null)
    {
      this.gitSettingsPanel.apply(getWindow(), finishTask);
    }
    else
    {
      finishTask.run();
    }
  }

  /**
   * Saves the AI integration page and then continues with the proxy confirmation step.
   */
  private void applyAfterExternalTools()
  {
    Runnable finishTask = () -> applyAfterSpellCheck();

    if (this.aiIntegrationPage != null)
    {
      this.aiIntegrationPage.saveAndContinue(getWindow(), finishTask);
    }
    else
    {
      finishTask.run();
    }
  }

  /**
   * Lets the proxy panel confirm before the final apply; the apply happens only if the panel calls
   * finishTask.
   */
  private void applyAfterSpellCheck()
  {
    Runnable finishTask = () -> finishApply();

    if (this.proxyPanel != null)
    {
      this.proxyPanel.confirm(finishTask);
    }
    else
    {
      finishTask.run();
    }
  }

  private void finishApply()
  {
    // super.onOk runs only if applySettings completes without a ConfigException. On failure the
    // error is shown and the dialog stays open, although the panels applied before the failure
    // have already run their apply.
    try
    {
      applySettings();
      super.onOk();
    }
    catch (ConfigException e)
    {
      ErrorDialogs.showError(e, false, getWindow());
    }
  }

  private void applySettings() throws ConfigException
  {
    // changed is reset here and then assigned, not or-ed, from the executables panel, so that
    // panel must come before the others that or into it.
    this.changed = false;

    if (this.executablesPanel != null)
    {
      this.changed = this.executablesPanel.apply();
    }
      
    this.mergeToolsPanel.apply();

    // This one-element array lets the locale panel return the chosen locale alongside its boolean
    // result.
    Locale[] locale = new Locale[1];
    
    this.changed |= this.settingsPanel.apply();
    this.changed |= this.localePanel.apply(this.changeTracker, locale);

    String localeString = LocaleSettings.format(locale[0]);
    
    // Objects.equals also treats two nulls as equal. If the stored value and the new string are
    // both null, or are the same string, the config is left alone. If they differ, a non-null
    // string is stored, null removes the key, and both flags are set.
    if (!Objects.equals(this.userConfig.get(LocaleSettings.LOCALE_KEY), localeString))
    {
      if (localeString != null)
      {
        this.userConfig.set(LocaleSettings.LOCALE_KEY, localeString);
      }
      else
      {
        this.userConfig.remove(LocaleSettings.LOCALE_KEY);
      }
        
      this.localeChanged = true;
      this.changed = true;
    }

    this.textEditorsPanel.apply();

    if (this.proxyPanel != null)
    {
      this.proxyPanel.apply();
    }
    
    if (this.spellCheckPanel != null)
    {
      this.spellCheckPanel.apply();
    }
    
    this.externalToolsPanel.apply();

    // Each agent session started in createAgents is stopped as part of applying.
    Iterator iterator = this.agents.iterator();
    
    while (iterator.hasNext())
    {
      AgentProcess agent;
      
      agent = (AgentProcess)iterator.next();
      agent.stop();
    }

    this.colorPanel.apply();
    
    if (this.fontPanel != null)
    {
      this.fontPanel.apply();
    }
    
    this.keyMapPanel.apply();
    this.notificationPanel.apply();
    this.historyPanel.apply();

    if (this.compareToolsPanel != null)
    {
      this.compareToolsPanel.apply();
    }
    
    if (this.conflictSolverPanel != null)
    {
      this.conflictSolverPanel.apply();
    }
    
    if (this.toolConfigPanel != null)
    {
      this.toolConfigPanel.apply();
    }
    
    if (this.updateCheckPanel != null)
    {
      this.updateCheckPanel.apply();
    }
    
    if (this.privacyPanel != null)
    {
      this.privacyPanel.apply();
    }
    
    if (this.propertiesPanel != null)
    {
      // These flags are created fresh here, so only this panel's results are or-ed into
      // localeChanged and changed.
      ChangeFlag languageChangeTracker = new ChangeFlag();
      ChangeFlag changeTracker = new ChangeFlag();

      this.propertiesPanel.apply(languageChangeTracker, changeTracker);

      this.localeChanged |= languageChangeTracker.isSet();
      this.changed |= changeTracker.isSet();
    }
    
    if (this.acceleratorsPanel != null)
    {
      this.acceleratorsPanel.apply();
    }
  }

  @NotNull
  private static List createAgents(@NotNull CodexConfigFile config, @NotNull AgentDetectorHost agentManager, @NotNull Executor pool, @NotNull ErrorReporter dialogContext)
  {
    AgentSessionStore       sessionStore;
    List<AgentProcess>      entries;
    
    entries = new ArrayList<>();
    sessionStore = config.getSessionStore();
    
    for (Object agent1 : agentManager.getAll())
    {
      Identified          definition;
      AgentConfig2        sessionConfig;
      
      definition = (Identified)agent1;
      sessionConfig = sessionStore.getAgent(definition);
      var agentProcess = agentManager.startSession(definition, sessionConfig, pool, dialogContext);
      entries.add(new ConversationTab(definition.getId(), agentManager.getDisplayName(definition), agentProcess));
    }

    return List.copyOf(entries);
  }
}
