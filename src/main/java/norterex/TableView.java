package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A table whose rows are objects: each row's object is the data of its table item. */
public final class TableView {
    private final Table table;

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

    private static List rowsOf(@NotNull TableItem[] items) {
        final List rows = new ArrayList(items.length);
        for (TableItem item : items) {
            rows.add(item.getData());
        }
        return rows;
    }
}
