/*
 * Splits a composite's client area between a header and a content control. computeSize stacks
 * their preferred heights and takes the wider of their widths. layout gives the header its
 * preferred height for the area's width and the content the remaining height, placing the header
 * above or below as headerOnTop says. A hidden header counts as zero size, so the content then
 * fills the whole area.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/** Lays out a pane: its header at its own height above (or below) the content, which takes the rest. */
public final class PaneLayout extends Layout {
    private final Control header;
    private final Control content;
    private final boolean headerOnTop;

    public PaneLayout(@NotNull Control header, @NotNull Control content, boolean headerOnTop) {
        this.header = header;
        this.content = content;
        this.headerOnTop = headerOnTop;
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        final Point contentSize = content.computeSize(wHint, hHint, flushCache);
        final Point headerSize = headerSize(wHint, flushCache);
        // The pane is as wide as its wider child and as tall as both stacked, since the header and
        // content sit one above the other.
        return new Point(Math.max(contentSize.x, headerSize.x), contentSize.y + headerSize.y);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        final Rectangle area = composite.getClientArea();
        // Clamped so the content height is never negative: in a 300-pixel area a 40-pixel header
        // leaves 260 for the content, while in a 20-pixel area the header gets 20 and the content
        // 0.
        final int headerHeight = Math.min(area.height, headerSize(area.width, flushCache).y);
        final int contentHeight = area.height - headerHeight;
        if (headerOnTop) {
            header.setBounds(area.x, area.y, area.width, headerHeight);
            content.setBounds(area.x, area.y + headerHeight, area.width, contentHeight);
        } else {
            content.setBounds(area.x, area.y, area.width, contentHeight);
            header.setBounds(area.x, area.y + contentHeight, area.width, headerHeight);
        }
    }

    @NotNull
    private Point headerSize(int wHint, boolean flushCache) {
        // Measured at the given width with a free height, so a header whose children wrap reports
        // the height it needs; a hidden header reports 0 by 0 and takes no room.
        return header.getVisible() ? header.computeSize(wHint, SWT.DEFAULT, flushCache) : new Point(0, 0);
    }
}
