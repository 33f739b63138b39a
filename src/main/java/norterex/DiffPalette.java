package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/** The row backgrounds of a blame annotation column: plain, and for the lines of the highlighted commit. */
public interface DiffPalette {
    @NotNull
    Color getBackground();

    @NotNull
    Color getHighlightBackground();
}
