package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Computes the inner-line changes of two blocks of lines. */
public interface AlignmentStrategy {
    /** The changes of each line of both sides, or {@code null} if the blocks are too different to be compared. */
    @Nullable
    DiffResult2 compare(@NotNull DocumentSide left, @NotNull DocumentSide right, @NotNull Monitor2 monitor) throws CancelledException;
}
