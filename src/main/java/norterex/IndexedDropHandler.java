/*
 * Adds index-based insertion: TableInsertionDropTarget asks canDropAt before offering an insert
 * position.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IndexedDropHandler extends DropHandler {
    boolean canDropAt(@NotNull List items, int row);

    void dropAt(@NotNull List items, int row);
}
