package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/** Gives a diff or merge text pane the text colour the theme gave its parent (its backgrounds come from the diff colours). */
final class PaletteBinder {
    private PaletteBinder() {
    }

    static void bind(@NotNull StyledText text, @NotNull Settings2 settings) {
        text.setForeground(ThemeColors.getForeground(text.getParent()));
    }
}
