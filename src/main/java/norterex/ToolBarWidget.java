/*
 * Draws a row of image buttons itself, with no native tool items: addMenu appends an Item and
 * layoutItems gives each item its bounds left to right, mouse moves and exits set the hovered
 * item, and a mouse down on an item builds a new Menu through that item's filler and marks the
 * item selected until the menu hides. The paint listener reads the bounds, the hovered and
 * selected items and the three colours, so each setter and state change ends in a redraw. Items
 * must be added through addMenu, since only it lays them out; an item never laid out keeps empty
 * bounds, which find never matches.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of flat icon buttons drawn in the theme's colours: a hover background, and a selected
 * background with a highlight line while an item's menu is open.
 */
public class ToolBarWidget extends Composite {
    /**
     * Space on each side of an image; a 16x16 image gets a 24x24 cell with the image drawn at (4,
     * 4) inside it.
     */
    private static final int PADDING = 4;

    private final List<Item> items = new ArrayList<>();
    private Color selectedBackground;
    private Color selectedHighlight;
    private Color hoverColor;
    /**
     * The item under the pointer, or null; it is kept so that redraws and tool tip changes happen
     * only when the pointer crosses into another item.
     */
    private Item hovered;
    /**
     * The item whose menu is open, or null; openMenu sets it and the menu's Hide listener clears
     * it.
     */
    private Item selected;

    /** Items go in one flat row, as the flags ask for (vertical false, flat true, wrap false). */
    public ToolBarWidget(@NotNull Composite parent, boolean vertical, boolean flat, boolean wrap) {
        super(parent, SWT.NONE);
        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseMove, e -> setHovered(find(e.x, e.y)));
        addListener(SWT.MouseExit, e -> setHovered(null));
        // A press on a gap between items opens nothing; each press on an item makes a new menu, so
        // the filler's items reflect the state at that moment.
        addListener(SWT.MouseDown, e -> {
            final Item item = find(e.x, e.y);
            if (item != null) {
                openMenu(item);
            }
        });
    }

    /** Adds a button that opens a menu the filler fills each time. */
    public void addMenu(@NotNull Image image, @NotNull String toolTip, @NotNull Consumer<ActionSink> filler) {
        items.add(new Item(image, toolTip, filler));
        layoutItems();
    }

    public void setSelectedBackground(@Nullable Color color) {
        selectedBackground = color;
        redraw();
    }

    public void setSelectedHighlight(@Nullable Color color) {
        selectedHighlight = color;
        redraw();
    }

    public void setHoverColor(@Nullable Color color) {
        hoverColor = color;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int width = 0;
        int height = 0;
        for (Item item : items) {
            final Rectangle b = item.image.getBounds();
            width += b.width + 2 * PADDING;
            height = Math.max(height, b.height + 2 * PADDING);
        }
        return new Point(width, height);
    }

    private void layoutItems() {
        int x = 0;
        for (Item item : items) {
            final Rectangle b = item.image.getBounds();
            // Cells touch with no gap and all start at y 0; images of different heights keep their
            // own cell heights.
            item.bounds = new Rectangle(x, 0, b.width + 2 * PADDING, b.height + 2 * PADDING);
            x += item.bounds.width;
        }
        redraw();
    }

    @Nullable
    private Item find(int x, int y) {
        // Returns the first item whose cell holds the point, in the order the items were added.
        for (Item item : items) {
            if (item.bounds.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    private void setHovered(@Nullable Item item) {
        if (item != hovered) {
            hovered = item;
            // The control's single tool tip is swapped to the hovered item's text, or cleared when
            // the pointer leaves every item.
            setToolTipText(item != null ? item.toolTip : null);
            redraw();
        }
    }

    private void openMenu(@NotNull Item item) {
        final Menu menu = new Menu(this);
        item.filler.accept(new ActionSink(false, menu));
        // Disposal is posted with asyncExec so the menu is not disposed from inside its own Hide
        // event; the isDisposed check covers the widget having gone before the menu hides.
        menu.addListener(SWT.Hide, e -> {
            getDisplay().asyncExec(menu::dispose);
            selected = null;
            if (!isDisposed()) {
                redraw();
            }
        });
        selected = item;
        redraw();
        // The menu opens at the cell's bottom left corner, converted to display coordinates.
        menu.setLocation(toDisplay(item.bounds.x, item.bounds.y + item.bounds.height));
        menu.setVisible(true);
    }

    private void paint(@NotNull Event e) {
        for (Item item : items) {
            final Rectangle b = item.bounds;
            // The selected look wins over hover; with no selected background set, a selected item
            // falls through to the hover check.
            if (item == selected && selectedBackground != null) {
                e.gc.setBackground(selectedBackground);
                e.gc.fillRectangle(b);
                if (selectedHighlight != null) {
                    e.gc.setBackground(selectedHighlight);
                    // The highlight is a 2-pixel strip along the bottom edge of the selected cell.
                    e.gc.fillRectangle(b.x, b.y + b.height - 2, b.width, 2);
                }
            } else if (item == hovered && hoverColor != null) {
                e.gc.setBackground(hoverColor);
                e.gc.fillRectangle(b);
            }
            e.gc.drawImage(item.image, b.x + PADDING, b.y + PADDING);
        }
    }

    /**
     * One button: its image sets the cell size, its tool tip shows on hover and its filler is
     * called each time the menu opens.
     */
    private static final class Item {
        final Image image;
        final String toolTip;
        final Consumer<ActionSink> filler;
        Rectangle bounds = new Rectangle(0, 0, 0, 0);

        Item(@NotNull Image image, @NotNull String toolTip, @NotNull Consumer<ActionSink> filler) {
            this.image = image;
            this.toolTip = toolTip;
            this.filler = filler;
        }
    }
}
