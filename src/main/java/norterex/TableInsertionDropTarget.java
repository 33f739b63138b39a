/*
 * Lets a TableView accept drops either onto a row or between rows. acceptDrop classifies a hit
 * point, stores the chosen insertion index or target row in fields and returns the drop kind.
 * performDrop later acts on those stored fields, calling dropAt for an insertion or drop for a
 * row. The handler's locateDrop decides whether a row can take the drop, and canDropAt decides
 * whether the computed insertion index is allowed.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public final class TableInsertionDropTarget extends TableDropBase {
    private final IndexedDropHandler handler;
    private int insertIndex;
    private int highlightIndex;

    public static void install(@NotNull final TableView tableView,
                               @NotNull final IndexedDropHandler handler) {
        new TableInsertionDropTarget(tableView, handler);
    }

    private TableInsertionDropTarget(@NotNull final TableView tableView,
                                     @NotNull final IndexedDropHandler handler) {
        // A view may carry only one drop target, and this is checked before the base constructor
        // runs.
        Check.check(!tableView.hasDropTarget());
        super(tableView);
        this.handler = handler;
    }

    @Override
    protected int acceptDrop(@NotNull final List draggedItems,
                             @NotNull final Point hit,
                             @NotNull final TableView tableView) {
        final Table table = tableView.getTable();
        final TableItem row = table.getItem(hit);
        // This local shadows the field: the row found here is copied to the field only once the
        // outcome is decided.
        int highlightIndex = -1;
        int result = 0;
        if (row != null) {
            highlightIndex = table.indexOf(row);
            Check.check(highlightIndex >= 0);
            final int overlapPos = handler.locateDrop(draggedItems, highlightIndex, hit.x, hit.y);
            // A negative result from locateDrop rejects the row. Zero makes a plain row drop
            // (result 1) possible even when insertion is refused. A positive result keeps the row
            // highlighted but returns 0 when insertion is refused.
            if (overlapPos < 0) {
                // The row does not accept the drop, so it is not highlighted.
                highlightIndex = -1;
            } else if (overlapPos == 0) {
                result = 1;
            }
        }

        // Negative results mean after a row: -(-1 - i) is i + 1, so a hit in the lower half of row
        // 3 (result -4) gives insertIndex 4.
        int dropIndex = findInsertIndex(hit, table);
        if (dropIndex >= 0) {
            insertIndex = dropIndex;
        } else {
            insertIndex = -dropIndex;
        }
        Check.check(insertIndex >= 0);
        if (handler.canDropAt(draggedItems, insertIndex)) {
            // A hit within the middle third of the row drops onto the row itself.
            if (highlightIndex >= 0 && row != null) {
                final Rectangle bounds = row.getBounds();
                final int midThirdPos = bounds.height / 3;
                // With bounds y=40 and height=30, midThirdPos is 10, so hits from about y=50 to 60
                // (by RangeCheck.inRange's bounds) target the row itself; insertIndex is cleared,
                // and performDrop calls drop.
                if (RangeCheck.inRange(bounds.y + midThirdPos, hit.y, bounds.y + bounds.height - midThirdPos)) {
                    this.highlightIndex = highlightIndex;
                    insertIndex = -1;
                    return 1;
                }
            }
            this.highlightIndex = -1;
            // Insert before the row (2) or after it (4).
            return dropIndex >= 0 ? 2 : 4;
        }
        // Insertion is refused: there is no insert index, and the row highlight and result follow
        // locateDrop.
        this.insertIndex = -1;
        this.highlightIndex = highlightIndex;
        return result;
    }

    @Override
    protected void performDrop(@NotNull final List data,
                               final int dropType,
                               @NotNull final TableView view) {
        // Indices come from acceptDrop and are checked against the current row count: inserting at
        // numRows appends, while a row drop needs an existing row.
        if (insertIndex >= 0) {
            final int numRows = view.getRowCount();
            if (insertIndex > numRows) {
                return;
            }
            handler.dropAt(data, insertIndex);
        } else if (highlightIndex >= 0) {
            final int numRows = view.getRowCount();
            if (highlightIndex >= numRows) {
                return;
            }
            // dropType is passed through as the handler's positioning argument.
            handler.drop(data, highlightIndex, dropType);
        }
    }

    // Determines at which row to insert (or at end if below the table).
    // The result is either the row index, or -1 - index to insert after that row.
    private int findInsertIndex(final Point hit,
                                final Table table) {
        final TableItem row = table.getItem(hit);
        int insertIndex;
        if (row != null) {
            final int rowIndex = table.indexOf(row);
            Check.check(rowIndex >= 0);
            insertIndex = rowIndex;
            // If the cursor y position is within the lower half
            // of the row then insert after it.
            final Rectangle bounds = row.getBounds();
            // Example: bounds y=40 and height=30 give midY 55; hit.y 56 returns -4, while hit.y 55
            // keeps 3.
            final int midY = bounds.y + (bounds.height / 2);
            if (hit.y > midY) {
                insertIndex = -insertIndex - 1;
            }
        } else {
            // The hit is over no row; an empty table inserts at 0.
            final int numItems = table.getItemCount();
            if (numItems == 0) {
                insertIndex = 0;
            } else {
                final int lastIndex = numItems - 1;
                final TableItem lastItem = table.getItem(lastIndex);
                final Rectangle lastBounds = lastItem.getBounds();
                if (hit.y < lastBounds.y + lastBounds.height) {
                    // Inserting at first.
                    insertIndex = 0;
                } else {
                    insertIndex = -1 - lastIndex; // Inserting at end.
                }
            }
        }
        return insertIndex;
    }
}
