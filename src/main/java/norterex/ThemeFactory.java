/*
 * Seeds a new ThemeColors table with eleven of the display's SWT system colours, each under a key
 * starting with "system.", and returns it so theme entries can be loaded over it. The keys name
 * the role, and the colour comes from the SWT constant beside it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** Starts a theme table with the display's system colours, to which the theme's entries refer. */
public final class ThemeFactory {
    private ThemeFactory() {
    }

    @NotNull
    public static ThemeColors create(@NotNull Display display) {
        final ThemeColors theme = new ThemeColors();
        // getSystemColor hands out colours owned by the display, so the table must never dispose
        // them.
        theme.put("system.widget.background", display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        theme.put("system.widget.foreground", display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        theme.put("system.widget.border", display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        theme.put("system.widget.disabledForeground", display.getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
        theme.put("system.list.background", display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        theme.put("system.list.foreground", display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        theme.put("system.list.selection", display.getSystemColor(SWT.COLOR_LIST_SELECTION));
        theme.put("system.list.selectionText", display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
        theme.put("system.info.background", display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        theme.put("system.info.foreground", display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        theme.put("system.link", display.getSystemColor(SWT.COLOR_LINK_FOREGROUND));
        // Until entries such as ThemeDefaults' are loaded, the table holds only these system keys.
        return theme;
    }
}
