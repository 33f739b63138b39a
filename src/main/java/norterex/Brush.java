package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** A small picture drawn in code, such as an icon in a table cell. */
public interface Brush {
    /** Paints at x, y, centred vertically in a row of the given height. */
    void paint(int x, int y, int height, @NotNull GC gc);

    int getWidth();

    int getHeight();
}
