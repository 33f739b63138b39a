package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An owner-drawn column of the graph table that paints a mark per commit row (the Overlap column): the table hands it
 * each row's cell to paint with the commits the marks compare with, the hover, clicks and tooltip requests on a row.
 */
abstract class ColumnPainter {
    private static final int PADDING = 2;

    private boolean enabled;

    /** Whether the column can be shown at all. */
    public boolean isAvailable() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected abstract int getPreferredWidth(GC gc);

    /** Takes the row the mouse is over; true if the column is to be painted again. */
    public abstract boolean updateFocus(@Nullable HoverInfo hover);

    /**
     * Paints the mark of the row of the table's paint event ({@code event.item}, in the cell of {@code event.index}):
     * the block is the commits the marks compare with (the selected or hovered ones), the mark is painted from the
     * cell's origin (as {@code top}, {@code bottom}: x, y; moved down by {@code headerOffset}) and centred in the row's
     * height (as {@code padding}); nothing when the rows are zoomed out too small to show a mark. Returns the width painted.
     */
    protected int paintGraph(@NotNull CommitGroup block, int headerOffset, boolean zoomedOut, GC gc, Display display, Event event) {
        final int width = getPreferredWidth(gc);
        if (zoomedOut || !enabled || !(event.item instanceof TableItem item) || !(item.getData() instanceof Collectable row)) {
            return width;
        }
        final Rectangle cell = item.getBounds(event.index);
        paintOverlap(row, block, cell.y, cell.x + PADDING, cell.y + headerOffset, 0, 0, cell.height / 2, cell.height,
                     false, false, false, gc.getBackground(), gc.getForeground(), gc, display, event);
        return width;
    }

    /** Paints the mark of a tree row; a tree row is painted as any other row. */
    protected void paintOverlap(AbstractTreeNode node, @NotNull CommitGroup block, int rawTop, int top, int bottom, int firstSpace, int lastSpace, int nodeSize, int padding, boolean spaceAbove, boolean spaceBelow, boolean discontinuity, Color bgColor, Color fgColor, GC gc, Display display, Event event) {
        paintOverlap((Collectable) node, block, rawTop, top, bottom, firstSpace, lastSpace, nodeSize, padding, spaceAbove, spaceBelow, discontinuity, bgColor, fgColor, gc, display, event);
    }

    /** Paints the mark of one row. */
    protected abstract void paintOverlap(Collectable node, @NotNull CommitGroup block, int rawTop, int top, int bottom, int firstSpace, int lastSpace, int nodeSize, int padding, boolean spaceAbove, boolean spaceBelow, boolean discontinuity, Color bgColor, Color fgColor, GC gc, Display display, Event event);

    /** The row's mark was clicked. */
    protected abstract void handleOverlapClick(Collectable node, int rawTop, RepaintRequest handler);

    /** Writes the tooltip of the row's mark. */
    protected abstract void showOverlapTooltip(Collectable node, int rawTop, RichTextSink sink, RepaintRequest handler);
}
