package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lines of one side of a {@link DiffLayout}, or of its unified sequence, with their numbers on both sides. */
final class SideData {
    @NotNull
    private final DiffLayout layout;
    /** The side, or {@code null} for the unified lines. */
    @Nullable
    private final Side2 side;

    SideData(@NotNull DiffLayout layout, @Nullable Side2 side) {
        this.layout = layout;
        this.side = side;
    }

    int getLineCount() {
        if (side == null) {
            return layout.getLineCount();
        }
        return side.isLeft() ? layout.getLeftLineCount() : layout.getRightLineCount();
    }

    int getLeftLineCount() {
        return layout.getLeftLineCount();
    }

    int getRightLineCount() {
        return layout.getRightLineCount();
    }

    /** The unified line of a line. */
    int getId(int line) {
        return side == null ? line : layout.lineOnSide(line, side);
    }

    @NotNull
    String getText(int line) {
        return side == null ? layout.getText(line) : layout.getLine(line, side);
    }

    /** The line's number on the left, or -1. */
    int getLeftLine(int line) {
        return layout.getLineIndex(getId(line), Side2.LEFT);
    }

    /** The line's number on the right, or -1. */
    int getRightLine(int line) {
        return layout.getLineIndex(getId(line), Side2.RIGHT);
    }

    /** The extra lines shown after a line: the annotations of its versions. */
    @NotNull
    Object[] getOverrides(int line) {
        if (side != null) {
            return layout.getOverrides(line, side);
        }
        int left = getLeftLine(line);
        int right = getRightLine(line);
        Object[] leftOverrides = left >= 0 ? layout.getOverrides(left, Side2.LEFT) : new Object[0];
        Object[] rightOverrides = right >= 0 ? layout.getOverrides(right, Side2.RIGHT) : new Object[0];
        Object[] result = new Object[leftOverrides.length + rightOverrides.length];
        System.arraycopy(leftOverrides, 0, result, 0, leftOverrides.length);
        System.arraycopy(rightOverrides, 0, result, leftOverrides.length, rightOverrides.length);
        return result;
    }
}
