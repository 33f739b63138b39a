package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** A colour of the display theme by its key (theme/*.properties). */
public final class ThemeColor {
    @NotNull
    private final String key;

    public ThemeColor(@NotNull String key) {
        this.key = key;
    }

    /** The colour as the theme of the control's display gives it. */
    @NotNull
    public static Color resolve(@NotNull ThemeColor color, @NotNull Control control) {
        return ThemeColors.getColor(color.key, control.getDisplay());
    }
}
