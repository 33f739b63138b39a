/*
 * Maps a line number, or a graphics context, to an SWT point.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

public interface PointLocator {
    Point pointForLine(int line);

    Point pointForContext(@NotNull GC context);
}
