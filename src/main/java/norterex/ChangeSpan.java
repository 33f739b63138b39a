package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run of view lines [start, end) of one side of a change region, with the inner-line changes of its lines. */
public final class ChangeSpan {
    private final int start;
    private final int end;
    @NotNull
    private final Side2 side;
    @NotNull
    private final ChangeSides region;
    @Nullable
    private final List[] changes;

    public ChangeSpan(int start, int end, @NotNull Side2 side, @NotNull ChangeSides region, @Nullable List[] changes) {
        this.start = start;
        this.end = end;
        this.side = side;
        this.region = region;
        this.changes = changes;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @NotNull
    public Side2 getSide() {
        return side;
    }

    /** The change region the run belongs to: where its block was removed and where it was added. */
    @NotNull
    public ChangeSides sides() {
        return region;
    }

    /** The inner-line changes of a line of the run, or null. */
    @Nullable
    public List linesAt(int line) {
        return changes != null && line >= start && line < end ? changes[line - start] : null;
    }
}
