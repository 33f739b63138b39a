package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An owner-drawn column of the graph table that paints a mark per commit row (the Overlap column): the table hands it
 * blocks of rows to paint, the hover, clicks and tooltip requests on a row.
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
     * Paints the block's rows, each between its top and bottom (moved down by {@code headerOffset}); nothing when the
     * rows are zoomed out too small to show a mark. Returns the width painted.
     */
    protected int paintGraph(@NotNull CommitGroup block, int headerOffset, boolean zoomedOut, GC gc, Display display, Event event) {
        final int width = getPreferredWidth(gc);
        if (zoomedOut || !enabled) {
            return width;
        }
        final List<CommitEntry> commits = block.getCommits();
        final int rowHeight = block.getRowHeight();
        final int nodeSize = Math.max(1, rowHeight / 2);
        final Color background = gc.getBackground();
        final Color foreground = gc.getForeground();
        for (int i = 0; i < commits.size(); i++) {
            final int rawTop = block.getTop() + i * rowHeight;
            final int top = rawTop + headerOffset;
            paintOverlap((Collectable) commits.get(i), block, rawTop, top, top + rowHeight, 0, commits.size() - 1, nodeSize, PADDING,
                         i > 0, i < commits.size() - 1, false, background, foreground, gc, display, event);
        }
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
