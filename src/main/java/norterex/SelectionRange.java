package norterex;

import org.jetbrains.annotations.NotNull;

/** Changed columns of one line; {@code side()} is the index of the line in its change list. */
public final class SelectionRange {
    private final ChangeListBuilder owner;
    private final int start;
    private final int end;
    // whether the change spans a line ending
    private final boolean lineEnding;
    private int line;

    SelectionRange(@NotNull ChangeListBuilder owner, int start, int end, int line, boolean lineEnding) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.line = line;
        this.lineEnding = lineEnding;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /** Whether the change spans a line ending (shown underlined). */
    public boolean isLineEnding() {
        return lineEnding;
    }

    public int side() {
        return line;
    }

    void shift(int lines) {
        line -= lines;
    }

    @NotNull
    public ChangeListBuilder owner() {
        return owner;
    }

    @Override
    public String toString() {
        return line + ":" + start + "-" + end;
    }
}
