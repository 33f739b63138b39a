package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the drop-down entries of a filter field each time it opens.
 */
public interface FilterItemsUpdater {
    void update(@NotNull List<FilterItem> items);
}
