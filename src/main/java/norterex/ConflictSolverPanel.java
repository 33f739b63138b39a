/*
 * Panel that re-applies its settings whenever the watched preferences key changes; it subscribes
 * when its shell is initialized and unsubscribes on dispose.
 */
package norterex;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConflictSolverPanel extends PanelBase implements SettingsListener {

  private final Preferences registry;

  public ConflictSolverPanel(@NotNull final Page window, final String title, final boolean isBase,
      @Nullable Action2 onFocused, @NotNull final ConfigStore panelSettings,
      @NotNull Preferences registry,
      @NotNull PanelEnvironment settings) {
    // The last super argument picks one of two ids depending on isBase.
    super(title, isBase, onFocused, panelSettings, window, settings, isBase ? "conflictSolverBase" : "conflictSolver");

    this.registry = registry;
    initialize();
  }

  @Override
  public void event(@NotNull final Set changedKeys) {
    // Ignores which keys changed and re-applies all settings.
    applySettings();
  }

  @Override
  protected void initShell(@NotNull final Shell shell) {
    super.initShell(shell);

    registry.listen("settings.preferences.textcomponents", this);
  }

  @Override
  protected void dispose() {
    // Unsubscribes first, so the registry no longer holds this panel once disposal proceeds.
    registry.unlisten(this);

    super.dispose();
  }
}
