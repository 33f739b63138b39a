package norterex.merge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where each change block lies in one pane's document: its lines [start, end), kept in document order. */
public final class LineMapping {
    private final Map<ChangeBlock, int[]> ranges = new LinkedHashMap<>();

    public void clear() {
        ranges.clear();
    }

    /** Takes the blocks and lines of the other mapping instead of its own. */
    public void copyFrom(@NotNull LineMapping other) {
        ranges.clear();
        other.ranges.forEach((block, range) -> ranges.put(block, range.clone()));
    }

    public void put(@NotNull ChangeBlock block, int start, int end) {
        ranges.put(block, new int[]{start, end});
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    @NotNull
    public List<ChangeBlock> getBlocks() {
        return new ArrayList<>(ranges.keySet());
    }

    @Nullable
    public Integer getStart(@NotNull ChangeBlock block) {
        final int[] range = ranges.get(block);
        return range == null ? null : range[0];
    }

    @Nullable
    public Integer getEnd(@NotNull ChangeBlock block) {
        final int[] range = ranges.get(block);
        return range == null ? null : range[1];
    }

    /** Gives the block {@code lineCount} lines; the blocks below it move by the difference. */
    public void resize(@NotNull ChangeBlock block, int lineCount) {
        final int[] range = ranges.get(block);
        if (range == null) {
            return;
        }
        final int delta = range[0] + lineCount - range[1];
        range[1] = range[0] + lineCount;
        boolean below = false;
        for (int[] other : ranges.values()) {
            if (below) {
                other[0] += delta;
                other[1] += delta;
            }
            below |= other == range;
        }
    }

    /** Adjusts the blocks to {@code delta} lines inserted (positive) or removed (negative) at {@code line} by an edit. */
    public void shift(int line, int delta) {
        for (int[] range : ranges.values()) {
            if (range[0] > line) {
                range[0] = Math.max(line, range[0] + delta);
                range[1] = Math.max(range[0], range[1] + delta);
            } else if (range[1] > line || (range[0] == line && range[1] == line)) {
                range[1] = Math.max(range[0], range[1] + delta);
            }
        }
    }

    /** The block holding the line (an empty block: the one starting there), else null. */
    @Nullable
    public ChangeBlock getBlockAt(int line) {
        for (Map.Entry<ChangeBlock, int[]> entry : ranges.entrySet()) {
            final int[] range = entry.getValue();
            if (range[0] <= line && (line < range[1] || range[0] == range[1] && range[0] == line)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
