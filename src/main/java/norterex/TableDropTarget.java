/*
 * Connects a DropHandler to TableDropBase. acceptDrop finds the row under the pointer, keeps its
 * index and lets handler.locateDrop choose between refusing, dropping onto the row, or inserting
 * before or after it; performDrop passes that index and the feedback to handler.drop. Instances
 * come only from install, and the super constructor's listener keeps them reachable.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/** Lets a DropHandler take drops onto the rows of a TableView (or, with {@code betweenRows}, also between them). */
public final class TableDropTarget extends TableDropBase {
    private final @NotNull DropHandler handler;
    private final boolean betweenRows;
    /**
     * Index of the row under the last hover position, or -1 over no row.
     */
    private int targetIndex = -1;

    public static void install(@NotNull TableView tableView, @NotNull DropHandler handler, boolean betweenRows) {
        new TableDropTarget(tableView, handler, betweenRows);
    }

    private TableDropTarget(@NotNull TableView tableView, @NotNull DropHandler handler, boolean betweenRows) {
        super(tableView);
        this.handler = handler;
        this.betweenRows = betweenRows;
    }

    @Override
    protected int acceptDrop(@NotNull List draggedItems, @NotNull Point hit, @NotNull TableView view) {
        Table table = view.getTable();
        TableItem row = table.getItem(hit);
        // Off the rows the handler is reset and the drop refused.
        if (row == null) {
            targetIndex = -1;
            handler.reset();
            return 0;
        }
        targetIndex = table.indexOf(row);
        // locateDrop's answer: a negative value refuses, 0 means onto the row, 1 before it, and
        // any other positive value after it.
        int position = handler.locateDrop(draggedItems, targetIndex, hit.x, hit.y);
        if (position < 0) {
            return 0;
        }
        // Without betweenRows, every accepted position is shown as a drop onto the row; for
        // example, position 2 gives FEEDBACK_SELECT.
        if (position == 0 || !betweenRows) {
            return DND.FEEDBACK_SELECT;
        }
        return position == 1 ? DND.FEEDBACK_INSERT_BEFORE : DND.FEEDBACK_INSERT_AFTER;
    }

    @Override
    protected void performDrop(@NotNull List draggedItems, int feedback, @NotNull TableView view) {
        // The handler is reset even when no row was targeted.
        handler.reset();
        if (targetIndex >= 0) {
            handler.drop(draggedItems, targetIndex, feedback);
        }
    }
}
