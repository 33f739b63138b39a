/*
 * Registers an SWT drop target for move and copy on the view's table, using the transfer from
 * TransferFactory. On drag enter, drag over and operation change, update asks the subclass's
 * acceptDrop for feedback at the pointer's position in the table and keeps that answer in a field.
 * On drop, the items from DragSelection and the kept feedback go to performDrop, so performDrop
 * acts on whatever the last update decided.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

/**
 * A drop target on a TableView for items dragged within the program. acceptDrop answers the drag
 * feedback (0 refuses, else DND.FEEDBACK_SELECT/INSERT_BEFORE/INSERT_AFTER); the last answer is handed to performDrop.
 */
public abstract class TableDropBase {
    private final TableView view;
    /**
     * The last acceptDrop answer, or 0 when DragSelection held no items; drop reads it to choose
     * between refusing and calling performDrop.
     */
    private int feedback;

    protected TableDropBase(@NotNull TableView view) {
        this.view = view;
        final DropTarget target = new DropTarget(view.getTable(), DND.DROP_MOVE | DND.DROP_COPY);
        target.setTransfer(TransferFactory.getInstance());
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                update(event);
            }

            @Override
            public void dragOver(DropTargetEvent event) {
                update(event);
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                update(event);
            }

            @Override
            public void drop(DropTargetEvent event) {
                final List items = DragSelection.get();
                // A drop with no dragged items, or one whose last hover position was refused, is
                // turned into DND.DROP_NONE and performDrop is not called.
                if (items == null || feedback == 0) {
                    event.detail = DND.DROP_NONE;
                    return;
                }
                performDrop(items, feedback, TableDropBase.this.view);
            }
        });
    }

    protected abstract int acceptDrop(@NotNull List draggedItems, @NotNull Point hit, @NotNull TableView view);

    protected abstract void performDrop(@NotNull List draggedItems, int feedback, @NotNull TableView view);

    private void update(@NotNull DropTargetEvent event) {
        final List items = DragSelection.get();
        // toControl turns the event's display coordinates into table coordinates, which acceptDrop
        // needs for hit-testing rows.
        feedback = items == null ? 0 : acceptDrop(items, view.getTable().toControl(event.x, event.y), view);
        // FEEDBACK_SCROLL is added on every update, refused or not, so the table keeps scrolling
        // while the pointer is near its edge.
        event.feedback = feedback | DND.FEEDBACK_SCROLL;
        if (feedback == 0) {
            event.detail = DND.DROP_NONE;
        } else if (event.detail == DND.DROP_NONE) {
            // An accepted drop with no proposed operation gets one: move if the source offers it,
            // else copy. For example, operations of DROP_COPY alone give DROP_COPY.
            event.detail = (event.operations & DND.DROP_MOVE) != 0 ? DND.DROP_MOVE : DND.DROP_COPY;
        }
    }
}
