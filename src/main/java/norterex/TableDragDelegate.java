/*
 * Lets the table owner decide which cells start a drag, what the drag carries and shows, and
 * whether an extra transfer is offered.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TableDragDelegate {
    boolean isDraggable(Table table, int xpos);

    @NotNull
    DragPreview createPreview(List items, int xpos);

    @Nullable
    DragTransferHandler findTransferHandler();
}
