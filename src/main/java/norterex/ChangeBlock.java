package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A moved block as one side of the changes view shows it: a run of its lines there, and where the block's other end is. */
final class ChangeBlock {
    @NotNull
    private final ChangeSpan span;

    private ChangeBlock(@NotNull ChangeSpan span) {
        this.span = span;
    }

    /** The moved block of the run, or null if its other end lies in another file, so this file has nothing to point to. */
    @Nullable
    static ChangeBlock fromGroup(@NotNull ChangeSpan span) {
        return span.sides().range(span.getSide().getOpposite()).isValid() ? new ChangeBlock(span) : null;
    }

    /** Where the block was removed and where it was added. */
    @NotNull
    ChangeSides sides() {
        return span.sides();
    }

    /** Whether the block's other end lies above this run's lines. */
    boolean isUpward() {
        final Side2 side = span.getSide();
        return span.sides().range(side.getOpposite()).getStart() < span.sides().range(side).getStart();
    }
}
