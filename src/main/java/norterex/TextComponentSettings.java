package norterex;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The program's text component settings: the theme's text font and the system's dark or light look; the revision
 * counts the changes the preferences announce under "settings.preferences.textcomponents".
 */
public final class TextComponentSettings implements SettingsHolder {
    private volatile int revision;

    public TextComponentSettings(@NotNull Preferences preferences) {
        preferences.listen("settings.preferences.textcomponents", keys -> revision++);
    }

    @Override
    @NotNull
    public EditorPreferences getPreferences() {
        return new EditorPreferences(getRendererSettings(), revision);
    }

    @Override
    @NotNull
    public ThemeSettings getRendererSettings() {
        return new ThemeSettings(Display.isSystemDarkTheme());
    }

    /** Each call makes a new font like the theme's text font (the receiver disposes it). */
    @Override
    @NotNull
    public FontSource getTextComponentSettings() {
        return display -> new Font(display, Cleanup.getTheme().getTextFont().getFontData());
    }

    @Override
    @NotNull
    public Palette getPalette() {
        return new Palette();
    }
}
