package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PerRepoDialog extends BaseDialog {
  private static final Map openDialogs = new HashMap();

  public static void open(
      final RepositoryContext context,
      final List pages,
      @Nullable final Language language,
      final DialogOptions options)
  {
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

  private PerRepoDialog(final RepositoryContext context,
                        final List pages,
                        final DialogOptions options)
  {
    super(context, pages, options);
  }

  @Override
  protected void onShellCreated(@NotNull Shell shell) {
    if (shell == null) {
      failNotNull(0);
    }

    super.onShellCreated(shell);

    openDialogs.put(context.key, this);
  }

  @Override
  protected void onClosed() {
    super.onClosed();

    openDialogs.remove(context.key);
  }

  private static void failNotNull(int i) {
    String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
    throw new IllegalArgumentException(message);
  }
}
