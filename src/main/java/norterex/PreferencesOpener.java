/*
 * Opens the preferences dialog, either on one repository's agent entry or on a section chosen by
 * origin. Both entry points go through openWindow. It refuses to open a second dialog: it
 * activates the existing one, or brings an application-modal shell to the front. Otherwise it
 * records the starting section and submits a PreferencesOpenTask to the session's task runner. The
 * open task and its close listener share this object's fields: dialogContext marks an open dialog,
 * dialogLock carries the starting section into the page, and onClose runs after the dialog closes.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PreferencesOpener
{
  final LazyRef dialogLock;
  final com.miratra.norterex.AppContext        application;
  Runnable                     onClose;
  ErrorReporter                dialogContext;

  public PreferencesOpener(@NotNull com.miratra.norterex.AppContext application)
  {
    this.dialogLock = new LazyRef();

    this.application = application;
  }

  public void setOnClose(Runnable onClose)
  {
    // Only one close callback may be registered; a second call fails this assertion.
    Check.assertTrue(this.onClose == null);
    this.onClose = onClose;
  }

  public void openForRepository(@NotNull Identified uuid, @NotNull ErrorReporter dialogContext)
  {
    Cleanup.assertEdt();

    openWindow(null, uuid.getId(), dialogContext);
  }

  public void openForOrigin(@Nullable PreferencesOrigin origin, @NotNull ErrorReporter dialogContext)
  {
    openWindow(origin, null, dialogContext);
  }

  private void openWindow(@Nullable PreferencesOrigin origin, @Nullable String preselectedRepoGuid, @NotNull ErrorReporter dialogContext)
  {
    Cleanup.assertEdt();

    // A non-null context means a preferences dialog is already open, so that dialog is activated
    // instead.
    if (this.dialogContext != null)
    {
      ActiveDialogs.activate(this.dialogContext);
      return;
    }

    Shell shell = dialogContext.getShell();

    // An application-modal shell already blocks input to other windows, so it is brought to the
    // front and no dialog is opened.
    if ((shell != null) && ((shell.getStyle() & SWT.APPLICATION_MODAL) != 0))
    {
      shell.setActive();
      return;
    }

    // A null origin leaves the lazy reference untouched, so no section is preselected here.
    if (origin == PreferencesOrigin.MAIN_WINDOW)
    {
      this.dialogLock.set("Main Window");
    }
    else if (origin == PreferencesOrigin.EXECUTABLE)
    {
      this.dialogLock.set("Git Executable");
    }
    else if (origin == PreferencesOrigin.USER_INTERFACE)
    {
      this.dialogLock.set("User Interface");
    }

    AppSession session = application.getSession();

    ToolLauncher externalToolManager = session.getToolLauncher();
    BackgroundTasks backgroundTasks = session.getTaskRunner();

    backgroundTasks.execute(new PreferencesOpenTask(this, preselectedRepoGuid, dialogContext, session, backgroundTasks, externalToolManager), dialogContext);
  }
}
