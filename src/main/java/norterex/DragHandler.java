package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Decides and performs drops of dragged rows onto the graph table (TreeDropTarget): on a row at an x position, before a
 * row index (a gap) or after a row.
 */
public interface DragHandler {
    boolean accepts(@NotNull List dragged, int row, int x);

    boolean acceptsBefore(@NotNull List dragged, int index);

    boolean acceptsAfter(@NotNull List dragged, int row);

    void dropOn(@NotNull List dragged, int row, int x);

    void dropBefore(@NotNull List dragged, int index);

    void dropAfter(@NotNull List dragged, int row);
}
