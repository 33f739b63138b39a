package norterex;

import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;

/** The commit row a cell renderer paints: its entry, its index in the table, its commit cell, where its subject starts, and whether it is selected. */
record PaintRow(@NotNull CommitEntry entry, int index, @NotNull Rectangle cell, int subjectX, boolean selected) {
}
