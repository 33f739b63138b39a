package norterex;

import org.jetbrains.annotations.NotNull;

/** One of LineSegments' aligned runs: a line range on each side, and whether it is the changed block. */
final class Segment {
    private final int leftStart;
    private final int leftEnd;
    private final int rightStart;
    private final int rightEnd;
    private final boolean change;

    Segment(int leftStart, int leftEnd, int rightStart, int rightEnd, boolean change) {
        this.leftStart = leftStart;
        this.leftEnd = leftEnd;
        this.rightStart = rightStart;
        this.rightEnd = rightEnd;
        this.change = change;
    }

    int getStart(@NotNull Side2 side) {
        return side.isLeft() ? leftStart : rightStart;
    }

    /** Exclusive. */
    int getEnd(@NotNull Side2 side) {
        return side.isLeft() ? leftEnd : rightEnd;
    }

    boolean isChange() {
        return change;
    }
}
