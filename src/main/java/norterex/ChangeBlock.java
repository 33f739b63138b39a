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

    /** The moved block of a run, or null where there is no run or no block to point to. */
    @Nullable
    static ChangeBlock of(@Nullable ChangeSpan span) {
        return span == null ? null : fromGroup(span);
    }

    /** Where the block was removed and where it was added. */
    @NotNull
    ChangeSides sides() {
        return span.sides();
    }

    /** The side whose run this is. */
    @NotNull
    Side2 getSide() {
        return span.getSide();
    }

    /** The side of the block's other end, where the run is lined up against. */
    @NotNull
    Side2 getOppositeSide() {
        return span.getSide().getOpposite();
    }

    /** Start and end of the block's other end, on the opposite side. */
    int getStart() {
        return span.sides().range(getOppositeSide()).getStart();
    }

    int getEnd() {
        return span.sides().range(getOppositeSide()).getEnd();
    }

    /** Start and end of the block on its own side. */
    int getOppositeStart() {
        return span.sides().range(getSide()).getStart();
    }

    int getOppositeEnd() {
        return span.sides().range(getSide()).getEnd();
    }

    /** The banner text over the block's editor: only a block from another file has one; this one lies in the shown file. */
    @Nullable
    String getTitle() {
        return null;
    }

    /** The inner-line changes of the run's lines, one list (or null) a line. */
    @NotNull
    java.util.List[] getBlockLists() {
        final java.util.List[] lists = new java.util.List[span.getEnd() - span.getStart()];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = span.linesAt(span.getStart() + i);
        }
        return lists;
    }

    /** The block's other end lies in the shown file (fromGroup keeps no other). */
    @NotNull
    ModelRef getModelRef() {
        return new ModelRef(null);
    }

    /** Whether the block's other end lies above this run's lines. */
    boolean isUpward() {
        final Side2 side = span.getSide();
        return span.sides().range(side.getOpposite()).getStart() < span.sides().range(side).getStart();
    }
}
