package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What dragging a graph-table row at x carries: pairs (ChangeBatch) of the dragged item and the ImageProvider of its
 * drag image (or null).
 */
public interface DraggableFactory {
    @NotNull
    List createDraggableObjects(@NotNull Object row, int x);
}
