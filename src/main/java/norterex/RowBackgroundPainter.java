/*
 * Paints a hover highlight behind a graph table row during SWT's EraseItem event. The hovered row
 * comes from the owning Context's hover filter, and only the unselected row whose item data is
 * that hover's context is painted. The row is first filled with the GC's current background, then
 * overlaid with the theme's selection background, or the system list-selection colour when the
 * theme has none, drawn translucent.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/** Paints the background of a graph table's row under the mouse (unless selected) in a pale selection colour. */
final class RowBackgroundPainter {
    /**
     * Alpha out of 255, so the overlay is drawn at about 27% opacity.
     */
    private static final int HOVER_ALPHA = 70;

    @NotNull
    private final Context owner;

    RowBackgroundPainter(@NotNull Context owner) {
        this.owner = owner;
    }

    /** Paints for an EraseItem event of the table. */
    void paint(@NotNull Event event) {
        // Selected rows keep the table's own selection painting.
        if (!(event.widget instanceof Table table) || !(event.item instanceof TableItem item) || (event.detail & SWT.SELECTED) != 0) {
            return;
        }
        final RowInfo hover = owner.hoverFilter.getHover();
        // An identity comparison: the row must carry the very hovered context object as its data.
        if (hover == null || hover.getContext() != item.getData()) {
            return;
        }
        final Color themed = ControlThemes.findThemeColor(ColorKeys.selectionBackground(false), table.getDisplay());
        final GC gc = event.gc;
        final Color background = gc.getBackground();
        final int alpha = gc.getAlpha();
        // The plain fill gives the translucent overlay an opaque base, so the result does not
        // depend on what was drawn there before.
        gc.fillRectangle(event.x, event.y, event.width, event.height);
        gc.setBackground(themed != null ? themed : table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        gc.setAlpha(HOVER_ALPHA);
        gc.fillRectangle(event.x, event.y, event.width, event.height);
        // The GC's alpha and background are put back because the table keeps using this GC after
        // the event.
        gc.setAlpha(alpha);
        gc.setBackground(background);
        // Clearing the flag stops the table from painting its default background over the
        // highlight.
        event.detail &= ~SWT.BACKGROUND;
    }
}
