package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of an edge's path: it ends at a lane (column) of a row, at the row's top, its middle
 * (no anchor) or its bottom.
 */
public final class PathSegment {
    @NotNull
    private final SegmentKind kind;
    private final int row;
    private final int column;
    @Nullable
    private final Side anchor;

    PathSegment(@NotNull SegmentKind kind, int row, int column, @Nullable Side anchor) {
        this.kind = kind;
        this.row = row;
        this.column = column;
        this.anchor = anchor;
    }

    @NotNull
    public SegmentKind getKind() {
        return kind;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Nullable
    public Side getAnchor() {
        return anchor;
    }

    @Override
    public String toString() {
        return kind + "(" + row + (anchor != null ? "/" + anchor : "") + ", " + column + ")";
    }
}
