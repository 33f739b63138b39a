/*
 * Runs when the preferences page closes. It clears the opener's open-dialog marker, then reports
 * what the page changed: it flags a restart, records a usage event, saves the user config after a
 * locale change and refreshes the main window after any change, before it runs the opener's close
 * callback.
 */
package norterex;

class PreferencesCloseListener
  extends Task
{
  final PreferencesPage page;
  final PreferencesOpenTask task;

  PreferencesCloseListener(PreferencesOpenTask task, PreferencesPage page)
  {
    this.task = task;
    this.page = page;
  }

  @Override
  public void handleOption(int relaunchOptions)
  {
    // Once this is cleared, the next open request builds a new page instead of bringing this one
    // to the front.
    this.task.owner.dialogContext = null;
    super.handleOption(relaunchOptions);
  }

  @Override
  protected void run()
  {
    // The page's flags are only meaningful after it has applied its settings; a cancelled page
    // leaves them at their last values.
    if (this.page.hasPendingRestart())
    {
      this.task.owner.application.getSession().getPreferencesContext().notifyRestartRequired();
    }

    this.task.session.getUsageTracker().record("settings.preferences");

    if (this.page.isLocaleChanged())
    {
      this.task.owner.application.getUserConfig().save();
    }

    if (this.page.isChanged())
    {
      this.task.owner.application.getWindowManager().refresh(this.task.owner.application.getMainWindow());
    }

    if (this.task.owner.onClose != null)
      this.task.owner.onClose.run();
  }
}
