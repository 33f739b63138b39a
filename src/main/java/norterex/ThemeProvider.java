package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

/** The colours of the theme, by key. */
public interface ThemeProvider {
    @Nullable
    Color getColor(String name);

    /** The diff colours of the theme on the display, for the changes view's panes. */
    default ColorScheme2 createTheme(org.eclipse.swt.widgets.Display display) {
        return new ColorScheme2(display);
    }

    /** The colour of the key for the skin class, else of the key alone; "inherit" gives the default. */
    @Nullable
    Color getColor(String name, @Nullable String skinClass, @Nullable Color defaultColor);
}
