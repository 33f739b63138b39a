package norterex;

import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Dragging rows of a table: from any column, the dragged rows as they are, no data beyond the table's own. */
public final class DragSettings implements TableDragDelegate {
    public static final DragSettings DEFAULT = new DragSettings();

    private DragSettings() {
    }

    @Override
    public boolean isDraggable(Table table, int xpos) {
        return true;
    }

    @Override
    public @NotNull DragPreview createPreview(List items, int xpos) {
        return DragPreview.of(items);
    }

    @Override
    public @Nullable DragTransferHandler findTransferHandler() {
        return null;
    }
}
