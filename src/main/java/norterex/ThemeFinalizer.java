package norterex;

import org.jetbrains.annotations.NotNull;

/** Completes a theme table: entries the table leaves out take the entries they default to. */
public final class ThemeFinalizer {
    private static final String[][] DEFAULTS = {
            {"selection.background.focused", "selection.background"},
            {"selection.foreground.focused", "selection.foreground"},
            {"table.header.separator", "border"},
            {"menu.separator", "border"},
    };

    private ThemeFinalizer() {
    }

    public static void apply(@NotNull ThemeColors theme) {
        for (String[] entry : DEFAULTS) {
            if (theme.get(entry[0]) == null) {
                theme.put(entry[0], entry[1]);
            }
        }
    }
}
