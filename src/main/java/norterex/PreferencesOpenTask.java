/*
 * Runnable that the opener submits to the session's task runner to build and open the preferences
 * page. It marks the opener as showing a dialog and, for a repository-specific open, looks up the
 * agent to preselect. It then creates the page from session-wide and application-wide services and
 * opens it with a PreferencesCloseListener that reports back to the same opener.
 */
package norterex;

class PreferencesOpenTask
  implements Runnable
{
  final String repositoryName;
  final ErrorReporter context;
  final AppSession session;
  final BackgroundTasks executor;
  final ToolLauncher settingsStore;
  final PreferencesOpener owner;

  PreferencesOpenTask(PreferencesOpener owner, String repositoryName, ErrorReporter context, AppSession session, BackgroundTasks executor, ToolLauncher settingsStore)
  {
    this.owner = owner;
    this.repositoryName = repositoryName;
    this.context = context;
    this.session = session;
    this.executor = executor;
    this.settingsStore = settingsStore;
  }
  
  @Override
  public void run()
  {
    PreferencesPage page;

    if (this.repositoryName != null)
    {
      // The id must name an agent the detector host knows; Check.assertNotNull fails otherwise.
      // Its display name goes into the same shared LazyRef the opener fills with a section title
      // for origin-based opens.
      Identified agent = Check.assertNotNull(this.owner.application.getAgentEnvironment().getDetectorHost().findById(this.repositoryName));
      this.owner.dialogLock.set(this.owner.application.getAgentEnvironment().getDetectorHost().getDisplayName(agent));
    }

    // This is set before the page is built, so a second request that reaches openWindow activates
    // this dialog instead of opening another one.
    this.owner.dialogContext = this.context;

    page = new PreferencesPage(this.session.getViewContext(), this.executor, this.session.getToolConfig(), this.session.getRepoSettings(), this.session.getFontProvider(), this.settingsStore, this.session.getAgentConfigFile(), this.owner.application.getAgentEnvironment().getDetectorHost(), this.session.getSettingsCatalog(), this.owner.application.getUserConfig(), this.owner.application.getExecutor(), this.session.getLicenseInfo(), this.owner.application.getHostEnvironment(), this.owner.application.getPrivacyContext(), this.owner.application.getAcceleratorSource(), this.owner.dialogLock, this.session.getPreferencesContext(), this.repositoryName, this.context);
    
    page.open(new PreferencesCloseListener(this, page));
  }
}
