/*
 * Draws and handles a row of tabs on one canvas: layoutTabs stores each TabItem's bounds, which
 * paint and the mouse handlers then read. The bounds are refreshed only in layoutTabs, so it has
 * to run after a tab's text, badge or order changes. A left click selects the hit tab, then tells
 * the selection listeners and after them the consumers; the hover follows the mouse and is cleared
 * when it leaves.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bar of tabs drawn in the theme's colours: the selected tab in the selection foreground over
 * the top background, a hover background under the mouse and a border line below. A middle click
 * closes a tab through the close handler.
 */
public final class TabFolder2 extends Canvas {
    /**
     * Pixels on each side of a tab's text and above and below it; half of it separates text and
     * badge.
     */
    private static final int PADDING = 8;

    private final List<TabItem> items = new ArrayList<>();
    /**
     * Listeners and consumers are told only of clicks, not of setSelection calls from code.
     */
    private final List<Runnable> selectionListeners = new ArrayList<>();
    private final List<Consumer<Object>> consumers = new ArrayList<>();
    /**
     * Gets the data of a middle-clicked tab; the tab itself stays until remove is called.
     */
    private Consumer<Object> closeHandler;
    private TabHandler handler;
    /**
     * The selected and hovered tabs, or null; remove clears either when its tab goes.
     */
    private TabItem selection;
    private TabItem hovered;
    private Color hoverColor;
    private Color borderColor;
    private Color topBackground;
    private Color selectionForeground;

    public TabFolder2(@NotNull String accessibleName, @NotNull Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = accessibleName;
            }
        });
        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseMove, e -> setHovered(find(e.x, e.y)));
        addListener(SWT.MouseExit, e -> setHovered(null));
        // Only a hit tab reacts: button 2 closes it if a handler is set, button 1 selects it,
        // other buttons do nothing.
        addListener(SWT.MouseDown, e -> {
            final TabItem item = find(e.x, e.y);
            if (item == null) {
                return;
            }
            if (e.button == 2 && closeHandler != null) {
                closeHandler.accept(item.getData());
            } else if (e.button == 1) {
                setSelection(item);
                fireSelection();
            }
        });
    }

    @NotNull
    public List<TabItem> getItems() {
        return List.copyOf(items);
    }

    public int getItemCount() {
        return items.size();
    }

    @NotNull
    public TabItem addItem(int index, @NotNull String text, @Nullable Object data) {
        // index follows List.add: 0 up to the item count, else IndexOutOfBoundsException.
        final TabItem item = new TabItem(this, text, data);
        items.add(index, item);
        layoutTabs();
        return item;
    }

    @Nullable
    public Object getSelectedData() {
        return selection != null ? selection.getData() : null;
    }

    /**
     * Unlike a click, this tells no listener or consumer.
     */
    public void setSelection(@Nullable TabItem item) {
        selection = item;
        redraw();
    }

    public void addSelectionListener(@NotNull Runnable listener) {
        selectionListeners.add(listener);
    }

    /** Gets the data of each tab the user selects. */
    public void addConsumer(@NotNull Consumer<Object> consumer) {
        consumers.add(consumer);
    }

    public void setHandler(@Nullable TabHandler handler) {
        this.handler = handler;
    }

    /** Gets the data of each tab the user closes. */
    @SuppressWarnings("unchecked")
    public <T> void setCloseHandler(@NotNull Consumer<T> closeHandler) {
        // The cast is unchecked, so it relies on every tab's data being a T.
        this.closeHandler = (Consumer<Object>) closeHandler;
    }

    public void setHoverColor(@Nullable Color color) {
        hoverColor = color;
        redraw();
    }

    public void setBorderColor(@Nullable Color color) {
        borderColor = color;
        redraw();
    }

    public void setTopBackground(@Nullable Color color) {
        topBackground = color;
        redraw();
    }

    public void setSelectionForeground(@Nullable Color color) {
        selectionForeground = color;
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The GC measures text in the control's font and is disposed in finally, as it holds a
        // native resource.
        final GC gc = new GC(this);
        try {
            // One text line plus PADDING above and below: a 16-pixel font height gives 32.
            final int height = gc.getFontMetrics().getHeight() + 2 * PADDING;
            int width = 0;
            for (TabItem item : items) {
                width += tabWidth(item, gc);
            }
            // Given hints win; otherwise the width is the sum of the tab widths, so tabs of 50 and
            // 70 give 120.
            return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
        } finally {
            gc.dispose();
        }
    }

    /**
     * Clearing selection and hover keeps paint from highlighting a tab that is gone; no listener
     * is told the selection became null.
     */
    void remove(@NotNull TabItem item) {
        items.remove(item);
        if (selection == item) {
            selection = null;
        }
        if (hovered == item) {
            hovered = null;
        }
        layoutTabs();
    }

    void layoutTabs() {
        // A GC cannot be made on a disposed control.
        if (isDisposed()) {
            return;
        }
        final GC gc = new GC(this);
        try {
            final int height = gc.getFontMetrics().getHeight() + 2 * PADDING;
            int x = 0;
            for (TabItem item : items) {
                final int width = tabWidth(item, gc);
                // Tabs sit left to right from x 0 with no gaps: widths 50 and 70 give x 0 and 50.
                item.bounds = new Rectangle(x, 0, width, height);
                x += width;
            }
        } finally {
            gc.dispose();
        }
        redraw();
    }

    private int tabWidth(@NotNull TabItem item, @NotNull GC gc) {
        int width = gc.textExtent(item.getText()).x + 2 * PADDING;
        // Text 40 wide with a 12-wide badge gives 40 + 16 + 12 + 4 = 72.
        if (item.getBadge() != null) {
            width += item.getBadge().getWidth() + PADDING / 2;
        }
        return width;
    }

    @Nullable
    private TabItem find(int x, int y) {
        // Tabs do not overlap, so the first hit is the only one; points after the last tab find
        // none.
        for (TabItem item : items) {
            if (item.bounds.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    private void setHovered(@Nullable TabItem item) {
        // Repaints only on a real change, since MouseMove fires for each pixel moved.
        if (item != hovered) {
            hovered = item;
            redraw();
        }
    }

    private void fireSelection() {
        // Copies let a listener add or remove listeners while the list is walked.
        for (Runnable listener : List.copyOf(selectionListeners)) {
            listener.run();
        }
        // Read after the listeners ran, so consumers see the selection as the listeners left it.
        final Object data = getSelectedData();
        for (Consumer<Object> consumer : List.copyOf(consumers)) {
            consumer.accept(data);
        }
    }

    private void paint(@NotNull Event e) {
        final Rectangle area = getClientArea();
        for (TabItem item : items) {
            final Rectangle b = item.bounds;
            // The selected fill wins over the hover fill; a tab whose colour is unset gets no
            // fill.
            if (item == selection && topBackground != null) {
                e.gc.setBackground(topBackground);
                e.gc.fillRectangle(b);
            } else if (item == hovered && hoverColor != null) {
                e.gc.setBackground(hoverColor);
                e.gc.fillRectangle(b);
            }
            e.gc.setForeground(item == selection && selectionForeground != null ? selectionForeground : getForeground());
            final Point text = e.gc.textExtent(item.getText());
            // Inset by PADDING, centred vertically, and drawn transparent over any fill.
            e.gc.drawText(item.getText(), b.x + PADDING, b.y + (b.height - text.y) / 2, true);
            if (item.getBadge() != null) {
                // The badge starts half a PADDING after the text and is given the tab's top and
                // full height.
                item.getBadge().paint(b.x + PADDING + text.x + PADDING / 2, b.y, b.height, e.gc);
            }
        }
        if (borderColor != null) {
            e.gc.setForeground(borderColor);
            // The line runs along the bottom pixel row of the whole client area, under the tabs
            // and the empty space after them.
            e.gc.drawLine(area.x, area.y + area.height - 1, area.x + area.width, area.y + area.height - 1);
        }
    }
}
