/*
 * Callback that paints a drag hint at a cell position and returns an int.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public interface DragHintPainter {
    int paintDragHint(int x, int y, int level, CellStyle styles, GC gc, Color color);
}
