/*
 * Resolves theme colors and the display depth against one SWT Display, passing that display to
 * ControlThemes or ColorKeys on each call.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class ColorLookup {
    private final Display display;

    public ColorLookup(Display display) {
        this.display = display;
    }

    public @NotNull Color getColor(@NotNull String key) {
        return ControlThemes.getThemeColorOrDefault(key, this.display);
    }

    public int getDepth() {
        return ColorKeys.getDepth(this.display);
    }
}
