/*
 * Turns a TableView into a drag source. The constructor registers the transfers and a listener
 * with the view. At drag start, prepareDrag checks that the press hit a draggable cell of a row,
 * collects the selected items, lets the delegate build a preview and publishes the items through
 * DragSelection. Every rejection leaves the SWT event's doit false, so the drag does not start.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class TableDragSource {
    static final Logger LOG = LoggerFactory.getLogger("q.table.dnd");

    private final TableView tableView;
    private final TableDragDelegate delegate;
    private final DragListener listener;
    boolean dragActive;

    public static void install(@NotNull final TableView tableView,
                               final int operations,
                               @NotNull final TableDragDelegate delegate) {
        // The static install passes no DragListener, so no finish notification is sent.
        createSource(tableView, operations, delegate, null);
    }

    protected TableDragSource(@NotNull final TableView tableView,
                              @NotNull final TableDragDelegate delegate,
                              final int operations,
                              @Nullable final DragListener listener) {
        this.tableView = tableView;
        this.delegate = delegate;
        this.listener = listener;

        // The factory transfer always comes first; the delegate's own transfer is added only when
        // the delegate offers a handler, hence room for two.
        final List transfers = new ArrayList(2);
        transfers.add(TransferFactory.getInstance());
        final DragTransferHandler transferHandler = delegate.findTransferHandler();
        if (transferHandler != null) {
            transfers.add(transferHandler.createTransfer());
        }

        tableView.addDragSource(
                operations,
                (Transfer[]) transfers.toArray(new Transfer[0]),
                new DragSourceListener(this, listener, transfers, transferHandler));
    }

    @NotNull
    protected List getSelectedItems(@NotNull final Object draggedRow) {
        // The base version ignores the pressed row and drags the whole current selection;
        // subclasses can override this to choose differently.
        return tableView.getSelectedItems();
    }

    protected void onDragFinished(@Nullable final Object data, final boolean success) {
        // Only notifies the optional listener, if there is one.
        if (listener != null) {
            listener.onDragFinished();
        }
    }

    @Nullable
    List prepareDrag(final DragSourceEvent event) {
        // Cleared first so that every early return below cancels the drag; it becomes true only
        // once the items are ready.
        event.doit = false;

        final Table table = tableView.getTable();
        final TableItem row = table.getItem(new Point(event.x, event.y));
        if (row == null) {
            return null;
        }

        boolean locatedHit = false;
        // Checks cell indices 0 through the column count and requires the press to lie inside a
        // cell that the delegate calls draggable.
        for (int i = 0; i <= tableView.getColumns().size(); ++i) {
            if (row.getBounds(i).contains(event.x, event.y) && delegate.isDraggable(table, i)) {
                locatedHit = true;
                break;
            }
        }
        if (!locatedHit) {
            return null;
        }

        final List items = getSelectedItems(tableView.getRowObject(row));
        if (items.isEmpty()) {
            return null;
        }

        // Allow creation of individualized previews.
        final DragPreview preview = delegate.createPreview(items, event.x);
        // The preview's items, not the selection, are what gets dragged, so a delegate can narrow
        // or replace them; an empty list cancels the drag.
        final List dragItems = preview.getItems();
        if (dragItems.isEmpty()) {
            return null;
        }
        final Image dragImage = preview.getImage();
        if (dragImage != null) {
            event.image = dragImage;
            event.offsetX = preview.getOffsetX();
            event.offsetY = preview.getOffsetY();
        }
        // The items are recorded through DragSelection before the drag is allowed.
        DragSelection.set(dragItems);

        event.doit = true;
        return dragItems;
    }

    private static void createSource(@NotNull final TableView tableView,
                                     final int operations,
                                     @NotNull final TableDragDelegate delegate,
                                     @Nullable final DragListener listener) {
        new TableDragSource(
                tableView,
                delegate,
                operations,
                listener);
    }
}
