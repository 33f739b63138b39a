package norterex;

import java.util.BitSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which lines of the changes view are shown. Normally all of them; in compact mode the change blocks
 * with their context lines (the hunks), and the hidden lines the user revealed since.
 */
final class DiffState {
    /** The shown unified lines; {@code null} when all are shown. */
    @Nullable
    private final BitSet shown;

    private DiffState(@Nullable BitSet shown) {
        this.shown = shown;
    }

    /**
     * The lines to show for the given change blocks: all of them unless compact, else each block
     * with the context lines of the parameters before and after it.
     */
    @NotNull
    static DiffState of(@NotNull DiffLayout layout, @Nullable List blocks, boolean compact, @NotNull CompactParams params) {
        if (!compact || blocks == null) {
            return new DiffState(null);
        }

        int count = layout.getLineCount();
        int context = params.getContextLines();
        BitSet shown = new BitSet(count);
        for (ChangeRange block : (List<ChangeRange>) blocks) {
            int first = Integer.MAX_VALUE;
            int last = -1;
            for (Side2 side : Side2.values()) {
                if (block.end(side) >= block.start(side)) {
                    first = Math.min(first, layout.lineOnSide(block.start(side), side));
                    last = Math.max(last, layout.lineOnSide(block.end(side), side));
                }
            }
            if (last >= 0) {
                shown.set(Math.max(0, first - context), Math.min(count, last + context + 1));
            }
        }
        return new DiffState(shown);
    }

    /** Whether the unified line is shown. */
    boolean includes(int line) {
        return shown == null || shown.get(line);
    }

    /** The state with the unified lines {@code [start, end)} shown as well. */
    @NotNull
    DiffState applyEdit(int start, int end, @NotNull DiffViewMode mode) {
        if (shown == null || start >= end) {
            return this;
        }
        BitSet result = (BitSet) shown.clone();
        result.set(Math.max(0, start), end);
        return new DiffState(result);
    }

    @Override
    public String toString() {
        return shown == null ? "all" : shown.toString();
    }
}
