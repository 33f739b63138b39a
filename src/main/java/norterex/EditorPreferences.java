package norterex;

import org.jetbrains.annotations.NotNull;

/** The text components' settings at one moment: the theme, and a number that grows with each change of them. */
public final class EditorPreferences extends Settings2 implements SettingsSource2 {
    @NotNull
    private final ThemeSettings themeSettings;
    private final int revision;

    EditorPreferences(@NotNull ThemeSettings themeSettings, int revision) {
        this.themeSettings = themeSettings;
        this.revision = revision;
    }

    @NotNull
    public ThemeSettings getThemeSettings() {
        return themeSettings;
    }

    public int getRevision() {
        return revision;
    }

    /** After a change was taken the next one is selected (the program has no setting for it). */
    @Override
    @NotNull
    public FocusAction getFocusAfterTake() {
        return FocusAction.FOCUS_NEXT_CHANGE;
    }
}
