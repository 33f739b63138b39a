package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A table whose rows are objects: each row's object is the data of its table item. */
public final class TableView {
    private final Table table;
    private final List<Runnable> selectionListeners = new ArrayList<>();
    private final List<Runnable> contentListeners = new ArrayList<>();
    @Nullable private TreeModelBase model;
    @NotNull private TableStyle style = new TableStyle();
    @NotNull private List input = List.of();
    @NotNull private Set extraItems = Set.of();
    @Nullable private Supplier<String> emptyText;
    @Nullable private ColumnRenderer renderer;
    @Nullable private BiPredicate matcher;

    public TableView(boolean tree, @NotNull Composite parent) {
        table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION);
    }

    @NotNull
    public Table getTable() {
        return table;
    }

    @NotNull
    public List getColumns() {
        return List.of(table.getColumns());
    }

    public int getRowCount() {
        return table.getItemCount();
    }

    @NotNull
    public List getItems() {
        return rowsOf(table.getItems());
    }

    @NotNull
    public List getSelectedItems() {
        return rowsOf(table.getSelection());
    }

    @Nullable
    public Object getRowObject(@NotNull TableItem item) {
        return item.getData();
    }

    public void addDragSource(int operations, @NotNull Transfer[] transfers,
                              @NotNull org.eclipse.swt.dnd.DragSourceListener listener) {
        final DragSource source = new DragSource(table, operations);
        source.setTransfer(transfers);
        source.addDragListener(listener);
    }

    public boolean hasDropTarget() {
        return table.getData(DND.DROP_TARGET_KEY) != null;
    }

    /** The table; CommitFilesPanel's file list is a flat table of files. */
    @NotNull
    public Table getControl() {
        return table;
    }

    public void setHeaderVisible(boolean visible) {
        table.setHeaderVisible(visible);
    }

    public void setLinesVisible(boolean visible) {
        table.setLinesVisible(visible);
    }

    public void setStyle(@NotNull TableStyle style) {
        this.style = style;
    }

    public void setModel(@NotNull TreeModelBase model) {
        this.model = model;
    }

    /** The files are listed flat, with their folders in their labels, so no folder rows open by themselves. */
    public void setAutoExpand(int levels, int maxItems) {
    }

    public void setColumns(@NotNull String... names) {
        for (String name : names) {
            new TableColumn(table, SWT.LEFT).setText(name);
        }
    }

    public void setEmptyText(@NotNull Supplier<String> emptyText) {
        this.emptyText = emptyText;
    }

    /** Paints each row as the model gives it (icon, label; rows only a search shows dimmed) and the empty text. */
    public void initialize() {
        table.addListener(SWT.Selection, e -> selectionListeners.forEach(Runnable::run));
        table.addListener(SWT.Resize, e -> {
            if (table.getColumnCount() == 1) {
                table.getColumn(0).setWidth(table.getClientArea().width);
            }
        });
        table.addListener(SWT.MeasureItem, e -> {
            if (renderer != null) {
                renderer.measure(e.item.getData(), e);
                return;
            }
            Brush icon = iconOf(e.item.getData());
            int iconHeight = icon != null ? icon.getHeight() : 0;
            e.width = 2 * style.getPadding() + (icon != null ? icon.getWidth() + style.getIconGap() : 0)
                      + e.gc.textExtent(((TableItem) e.item).getText(e.index)).x;
            e.height = Math.max(e.height, iconHeight + 2 * style.getPadding());
        });
        table.addListener(SWT.EraseItem, e -> e.detail &= ~SWT.FOREGROUND);
        table.addListener(SWT.PaintItem, e -> {
            if (renderer != null) {
                renderer.paint(e.item.getData(), e, (e.detail & SWT.SELECTED) != 0);
                return;
            }
            Object row = e.item.getData();
            int x = e.x + style.getPadding();
            Brush icon = iconOf(row);
            if (icon != null) {
                icon.paint(x, e.y, e.height, e.gc);
                x += icon.getWidth() + style.getIconGap();
            }
            String text = ((TableItem) e.item).getText(e.index);
            if (extraItems.contains(row) && (e.detail & SWT.SELECTED) == 0) {
                e.gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
            }
            e.gc.drawText(text, x, e.y + (e.height - e.gc.textExtent(text).y) / 2, true);
        });
        // The empty text is a label over the table: what a listener paints on a table is hidden under GTK's rows.
        Label empty = new Label(table, SWT.CENTER | SWT.WRAP);
        empty.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
        empty.setVisible(false);
        table.addListener(SWT.Paint, e -> {
            boolean show = table.getItemCount() == 0 && emptyText != null;
            if (show) {
                String text = emptyText.get();
                if (!text.equals(empty.getText())) {
                    empty.setText(text);
                }
                Rectangle area = table.getClientArea();
                int height = empty.computeSize(area.width, SWT.DEFAULT).y;
                if (!empty.getBounds().equals(new Rectangle(area.x, area.y + 2 * style.getPadding(), area.width, height))) {
                    empty.setBounds(area.x, area.y + 2 * style.getPadding(), area.width, height);
                }
            }
            if (empty.getVisible() != show) {
                empty.setVisible(show);
            }
        });
    }

    /** The action runs when its key stroke is pressed in the table. */
    public void addAction(@NotNull Action2 action) {
        table.addListener(SWT.KeyDown, e -> {
            KeyStroke stroke = action.getKeyStroke();
            if (stroke != null && stroke.matches(e)) {
                action.run();
                e.doit = false;
            }
        });
    }

    public void addTableListener(@NotNull Listener listener) {
        table.addListener(SWT.DefaultSelection, listener);
    }

    public void addSelectionChangeListener(@NotNull Runnable listener) {
        selectionListeners.add(listener);
    }

    public void addContentChangeListener(@NotNull Runnable listener) {
        contentListeners.add(listener);
    }

    /** Shows the rows in the model's order; the extra ones are shown dimmed. The selected rows stay selected. */
    public void setInput(@NotNull List rows, @NotNull Set extra) {
        Set selected = new HashSet(getSelectedItems());
        input = new ArrayList(rows);
        extraItems = new HashSet(extra);
        List sorted = model != null ? model.sort(input) : input;
        table.setItemCount(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            TableItem item = table.getItem(i);
            Object row = sorted.get(i);
            item.setData(row);
            item.setText(model != null ? model.getLabel((FileEntry) row) : String.valueOf(row));
        }
        setSelectedItems(selected, false);
        // the rows are painted from their objects: a row whose label stays the same is repainted too
        table.redraw();
        contentListeners.forEach(Runnable::run);
    }

    /** Orders and labels the rows again, e.g. after the sort settings changed. */
    public void refresh() {
        setInput(input, extraItems);
    }

    @Nullable
    public Object getSelectedItem() {
        int index = table.getSelectionIndex();
        return index >= 0 ? table.getItem(index).getData() : null;
    }

    public void setSelectedItems(@NotNull Set rows, boolean reveal) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            if (rows.contains(table.getItem(i).getData())) {
                indices.add(i);
            }
        }
        table.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
        if (reveal) {
            table.showSelection();
        }
    }

    public void setSelection(@NotNull TreeSelection selection) {
        setSelectedItems(new HashSet(selection.getEntries()), true);
    }

    public void select(@NotNull Object row) {
        int index = indexOf(row);
        if (index >= 0) {
            table.select(index);
        }
    }

    public void deselect(@NotNull Object row) {
        int index = indexOf(row);
        if (index >= 0) {
            table.deselect(index);
        }
    }

    /** Whether a selected row lies in the visible part of the table. */
    public boolean isShowingSelection() {
        int top = table.getTopIndex();
        int visible = table.getClientArea().height / Math.max(1, table.getItemHeight());
        for (int index : table.getSelectionIndices()) {
            if (index >= top && index <= top + visible) {
                return true;
            }
        }
        return false;
    }

    /** Repaints the rows after the code changed their content or selection. */
    public void updateState() {
        table.redraw();
    }

    public void beginUpdate() {
        table.setRedraw(false);
    }

    public void endUpdate() {
        table.setRedraw(true);
    }

    public void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
    }

    /** The rows are painted by the column renderer (call before initialize); its one column fills the table's width. */
    public void setContentProvider(@NotNull ColumnRenderer renderer) {
        this.renderer = renderer;
        renderer.attach(table);
        new TableColumn(table, SWT.LEFT).setText(renderer.getTitle());
    }

    /** Tells when a row object stands for a row shown (e.g. the same ref after a refresh), for select and deselect. */
    public void setSkinService(@NotNull BiPredicate matcher) {
        this.matcher = matcher;
    }

    /** The focus row moves with the selection in a table: the listener runs after each selection change. */
    public void addFocusItemListener(@NotNull Runnable listener) {
        table.addListener(SWT.Selection, e -> listener.run());
    }

    /** The context menu, filled by the action each time it opens. */
    public void setMenu(@NotNull Action menu) {
        table.addListener(SWT.MenuDetect, e -> ContextMenus.show(menu::fillMenu, e.x, e.y, table));
    }

    /** Back to the top, nothing selected (before the first rows of a repository are shown). */
    public void reset() {
        table.deselectAll();
        table.setTopIndex(0);
    }

    private int indexOf(@NotNull Object row) {
        for (int i = 0; i < table.getItemCount(); i++) {
            Object data = table.getItem(i).getData();
            if (matcher != null ? matcher.test(row, data) : row.equals(data)) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private Brush iconOf(@Nullable Object row) {
        return model != null && row instanceof FileEntry file ? model.getFileIcon(file) : null;
    }

    private static List rowsOf(@NotNull TableItem[] items) {
        final List rows = new ArrayList(items.length);
        for (TableItem item : items) {
            rows.add(item.getData());
        }
        return rows;
    }
}
