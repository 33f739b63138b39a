package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The graph's drop group for refs (Context.setFilterGroup): it takes the dragged items it can drop onto a row, before the commit drops. */
interface FilterGroup {
    /** Whether the group takes the dragged items dropped onto the row ({@code between}: into the gap above it). */
    boolean accepts(@NotNull List dragged, @NotNull CommitEntry row, boolean between);

    /** Drops the dragged items it takes; false if it takes none. */
    boolean drop(@NotNull List dragged, @NotNull CommitEntry row, boolean between);
}
