package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told when the text of a filter panel changes; text is null when the filter is empty.
 */
public interface FilterListener {
    void filterChanged(@Nullable String text, @NotNull List rows, boolean forceEmpty);
}
