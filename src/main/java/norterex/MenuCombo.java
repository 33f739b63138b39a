/*
 * A self-drawn drop-down that paints the selected option's text with a small filled triangle. A
 * mouse press opens a new radio menu of the options, followed by any items the populator adds.
 * Choosing a different option updates selectedIndex, redraws and fires SWT.Selection to the
 * control's own listeners.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the chosen one of a few options with a down arrow; a click opens a menu of the options.
 * Choosing one sends {@link SWT#Selection}.
 */
public class MenuCombo extends Composite {
    private static final int GAP = 6;
    private static final int ARROW = 8;

    private final String[] options;
    private int selectedIndex;
    @Nullable private Consumer<ActionSink> menuPopulator;

    public MenuCombo(@NotNull Composite parent, @NotNull String... options) {
        super(parent, SWT.NONE);
        this.options = options;
        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseDown, e -> openMenu());
    }

    public int getOptionCount() {
        return options.length;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        redraw();
    }

    /** Adds the populator's items below the options each time the menu opens. */
    public void setMenuPopulator(@Nullable Consumer<ActionSink> populator) {
        menuPopulator = populator;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        final GC gc = new GC(this);
        try {
            int width = 0;
            for (String option : options) {
                width = Math.max(width, gc.textExtent(option).x);
            }
            final int height = gc.getFontMetrics().getHeight();
            // The hints are ignored. The width is the widest option plus three gaps and the arrow,
            // and the height is the font height plus one gap; a widest option of 50 pixels gives
            // 50 + 18 + 8 = 76.
            return new Point(width + GAP * 3 + ARROW, height + GAP);
        } finally {
            gc.dispose();
        }
    }

    private void paint(@NotNull Event e) {
        final Rectangle area = getClientArea();
        final Point text = e.gc.textExtent(options[selectedIndex]);
        e.gc.drawText(options[selectedIndex], area.x + GAP, area.y + (area.height - text.y) / 2, true);
        final int x = area.x + area.width - GAP - ARROW;
        final int y = area.y + (area.height - ARROW / 2) / 2;
        // fillPolygon paints in the background colour, so the background is set to the foreground
        // to draw the arrow in the text colour.
        e.gc.setBackground(getForeground());
        // The triangle is ARROW wide and ARROW/2 tall and points down. In a 20-pixel-high area, y
        // is (20 - 4) / 2 = 8, so it spans rows 8 to 12.
        e.gc.fillPolygon(new int[]{x, y, x + ARROW, y, x + ARROW / 2, y + ARROW / 2});
    }

    private void openMenu() {
        final Menu menu = new Menu(this);
        // Each open makes a new menu. It is disposed later through asyncExec rather than inside
        // the Hide event, so an item selection delivered after the menu hides still finds its
        // item.
        menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(menu::dispose));
        for (int i = 0; i < options.length; i++) {
            final int index = i;
            final MenuItem item = new MenuItem(menu, SWT.RADIO);
            item.setText(options[i]);
            item.setSelection(i == selectedIndex);
            item.addListener(SWT.Selection, e -> {
                // SWT also sends Selection to the radio item being unchecked, so only the item now
                // checked acts. Choosing the current option again fires nothing.
                if (item.getSelection() && index != selectedIndex) {
                    setSelectedIndex(index);
                    notifyListeners(SWT.Selection, new Event());
                }
            });
        }
        if (menuPopulator != null) {
            menuPopulator.accept(new ActionSink(false, menu));
        }
        final Rectangle bounds = getBounds();
        // getBounds is relative to the parent, so the parent converts the control's bottom-left
        // corner to display coordinates.
        menu.setLocation(getParent().toDisplay(bounds.x, bounds.y + bounds.height));
        menu.setVisible(true);
    }
}
