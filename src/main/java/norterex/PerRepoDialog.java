/*
 * Shows one settings dialog per repository key, holding a list of repository settings pages. A
 * static map from context key to dialog lets a second open for the same key bring the existing
 * window to the front instead of building another. A dialog is entered in the map when it opens
 * and removed when it closes. OK applies the pages in order and stops at the first that fails.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PerRepoDialog extends PageBase {
  /**
   * Shared by all repositories and keyed by context.key; it holds a dialog only between onOpened
   * and onDialogClosed.
   */
  private static final Map openDialogs = new HashMap();
  private final RepositoryDialogContext context;
  private final List pages;
  @Nullable private Language language;

  public static void open(
      final RepositoryDialogContext context,
      final List pages,
      @Nullable final Language language,
      final DialogOptions options)
  {
    // Must run on the event thread, which also keeps the unsynchronized map to a single thread.
    Cleanup.assertEdt();

    PerRepoDialog dialog = (PerRepoDialog)openDialogs.get(context.key);
    if (dialog != null) {
      dialog.activate();
    } else {
      dialog = new PerRepoDialog(context, pages, options);
      if (language != null) {
        dialog.setLanguage(language);
      }

      dialog.showDialog();
    }
  }

  private PerRepoDialog(final RepositoryDialogContext context,
                        final List pages,
                        final DialogOptions options)
  {
    super(options.style, options.key, options.selectedPage, context.window);
    this.context = context;
    this.pages = pages;
    setTitle(options.title);
  }

  @Override
  protected void createPages(@NotNull Composite parent) {
    for (Object page : pages) {
      // Every page must be a Named, or the cast throws ClassCastException.
      addPage((Named)page, null, parent);
    }
  }

  // the pages store their settings; the dialog stays open when one can't
  @Override
  protected void onOk() {
    for (Object page : pages) {
      // Pages applied before a failing one keep their changes, and later pages are not applied.
      if (!((RepositorySettingsPage)page).apply(getWindow())) {
        return;
      }
    }
    super.onOk();
  }

  private void activate() {
    // Raises the already open shell rather than opening a second dialog for the same key.
    getShell().forceActive();
  }

  private void showDialog() {
    show();
  }

  // the syntax of a text page's content (the repository settings pages show none yet)
  private void setLanguage(@NotNull Language language) {
    this.language = language;
  }

  @Override
  protected void onOpened() {
    super.onOpened();

    // Registered only once the dialog is open, so a dialog that never opens never blocks a later
    // open for its key.
    openDialogs.put(context.key, this);
  }

  @Override
  protected void onDialogClosed(int option) {
    super.onDialogClosed(option);

    openDialogs.remove(context.key);
  }

  private static void failNotNull(int i) {
    String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
    throw new IllegalArgumentException(message);
  }
}
