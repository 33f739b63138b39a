/*
 * Callbacks for drops onto rows: TableInsertionDropTarget treats a negative locateDrop result as
 * rejecting the row and zero as dropping onto it.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DropHandler {
    int locateDrop(@NotNull final List draggedItems,
                   final int targetIndex,
                   final int x, final int y);

    default void reset() {
    }

    void drop(@NotNull final List draggedItems,
              final int targetItemIndex,
              final int positioning);
}
