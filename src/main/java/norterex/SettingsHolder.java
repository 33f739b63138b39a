package norterex;

import org.jetbrains.annotations.NotNull;

/** Where the text components' settings come from: the editor preferences, the colours' theme, the text font and the language names. */
public interface SettingsHolder {
    @NotNull
    EditorPreferences getPreferences();

    @NotNull
    ThemeSettings getRendererSettings();

    @NotNull
    FontSource getTextComponentSettings();

    @NotNull
    Palette getPalette();
}
