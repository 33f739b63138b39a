/*
 * Returns null for any pair of sides, without touching the sides or the monitor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Inner-line comparison switched off. */
final class NullComparator implements AlignmentStrategy {
    @Override
    @Nullable
    public DiffResult2 compare(@NotNull DocumentSide left, @NotNull DocumentSide right, @NotNull Monitor2 monitor) {
        return null;
    }
}
