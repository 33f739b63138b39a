package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/** Paints extra content (a badge) into the cell that shows an item, over the item's text of the given width. */
interface CellPainter {
    boolean isSelectable();

    boolean isExpandable();

    void paint(int x, int y, int cellWidth, int cellHeight, int offset, int textWidth, GC gc, Display display);
}
