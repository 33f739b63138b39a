/*
 * Adds two painted extras to a flat tab folder with tabs at the top: a one-pixel rectangle in the
 * border colour around the client area, and a two-pixel bar in the hover colour along the bottom
 * of the tab under the mouse. The mouse listeners track the hovered tab and repaint only when it
 * changes. Each extra is left out while its colour is null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab folder with a theme-coloured border and a mark under the tab the mouse is over. */
public class StyledTabFolder extends CTabFolder {
    private Color hoverColor;
    private Color borderColor;
    /**
     * The tab under the mouse, or null when the pointer is over no tab or has left the folder.
     */
    private CTabItem hovered;

    public StyledTabFolder(@NotNull Composite parent) {
        super(parent, SWT.FLAT | SWT.TOP);
        addListener(SWT.MouseMove, e -> setHovered(getItem(new Point(e.x, e.y))));
        addListener(SWT.MouseExit, e -> setHovered(null));
        addListener(SWT.Paint, e -> {
            if (borderColor != null) {
                final Rectangle area = getClientArea();
                e.gc.setForeground(borderColor);
                // Width and height less one keep the rectangle's right and bottom edges inside the
                // area.
                e.gc.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
            }
            // The disposed check covers a tab that was closed while it was still recorded as
            // hovered.
            if (hoverColor != null && hovered != null && !hovered.isDisposed()) {
                final Rectangle bounds = hovered.getBounds();
                e.gc.setBackground(hoverColor);
                e.gc.fillRectangle(bounds.x, bounds.y + bounds.height - 2, bounds.width, 2);
            }
        });
    }

    public void setHoverColor(@Nullable Color hoverColor) {
        this.hoverColor = hoverColor;
        redraw();
    }

    public void setBorderColor(@Nullable Color borderColor) {
        this.borderColor = borderColor;
        redraw();
    }

    private void setHovered(@Nullable CTabItem item) {
        // Compared by identity, so moving within one tab does not repaint on every mouse move.
        if (item != hovered) {
            hovered = item;
            redraw();
        }
    }
}
