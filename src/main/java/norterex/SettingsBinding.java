/*
 * Adapts a BooleanSetting2 to the generic setting binding: the enabled state reads and writes the
 * setting's value, and item acceptance and application are passed to the base class's commit
 * handlers after a cast to Commit.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class SettingsBinding extends AbstractSettingBinding {

  SettingsBinding(BooleanSetting2 setting, Commit commit, SettingsContext settingsContext) {
    super(setting, commit, settingsContext);
  }

  @Override
  protected boolean isEnabled(BooleanSetting2 setting) {
    return setting.getValue();
  }

  @Override
  protected void setEnabled(BooleanSetting2 setting, boolean enabled) {
    setting.setValue(enabled);
  }

  @Override
  protected boolean accepts(@NotNull Item<Commit> item) {
    return super.acceptsCommit((Commit) item);
  }

  @Override
  protected void applyItem(@NotNull Object item) {
    // An item that is not a Commit fails the cast with ClassCastException.
    super.applyCommit((Commit) item);
  }
}
