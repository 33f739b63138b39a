package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Neighbouring changed blocks that are compared as one, and the blocks it was made of. */
final class LineGroup {
    @NotNull
    private final ChangeRange range;
    @NotNull
    private final List<ChangeRange> ranges;

    LineGroup(@NotNull ChangeRange range, @NotNull List ranges) {
        this.range = range;
        this.ranges = ranges;
    }

    @NotNull
    ChangeRange getRange() {
        return range;
    }

    @NotNull
    List<ChangeRange> getRanges() {
        return ranges;
    }

    /**
     * Cuts the group before each cut line pair (relative to the group's start); without
     * {@code split} the blocks it was made of are kept.
     */
    @NotNull
    List<ChangeRange> partition(@NotNull List<Anchor> cuts, boolean split) {
        if (!split) {
            return ranges;
        }
        List<ChangeRange> result = new ArrayList<>();
        int left = range.leftStart();
        int right = range.rightStart();
        for (Anchor cut : cuts) {
            int leftCut = range.leftStart() + cut.leftIndex();
            int rightCut = range.rightStart() + cut.rightIndex();
            if (leftCut > left || rightCut > right) {
                result.add(new MergedRange(left, leftCut - 1, right, rightCut - 1));
            }
            left = leftCut;
            right = rightCut;
        }
        if (left <= range.leftEnd() || right <= range.rightEnd()) {
            result.add(new MergedRange(left, range.leftEnd(), right, range.rightEnd()));
        }
        return result;
    }
}
