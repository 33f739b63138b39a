package norterex;

import org.jetbrains.annotations.NotNull;

/** What follows a setting changed through a binding (the pane showing the selection reads it again). */
interface SettingsContext {
    void settingChanged(@NotNull BooleanSetting2 setting);
}
