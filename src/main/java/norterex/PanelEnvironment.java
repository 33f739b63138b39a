package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a merge panel takes from the program (ThemeContext): editor settings, colours, language
 * names, and the text font by registering.
 */
public interface PanelEnvironment {
    @NotNull
    Executor getExecutor();

    @NotNull
    Settings2 getSettings();

    @NotNull
    SettingsSource2 getOptions();

    @NotNull
    Renderer createRenderer(@NotNull Display display);

    /** The listener gets the text font now and whenever the text component settings change. */
    void register(@NotNull ThemeListener listener);

    void unregister(@NotNull ThemeListener listener);

    @NotNull
    ThemeSettings getThemeSettings();

    int getRevision();

    @NotNull
    Palette getTheme();

    /** Actions of the program that work in the panel's panes by their key strokes; none by default. */
    @Nullable
    default ActionSource getActionSource() {
        return null;
    }
}
