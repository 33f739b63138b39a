/*
 * A half-open int interval with a containment test, and a merge that folds one more range into a
 * list, returning new ranges sorted by start.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The offsets {@code start} (inclusive) to {@code end} (exclusive). */
public final class IntRange {
    public final int start;
    public final int end;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public boolean contains(int value) {
        return start <= value && value < end;
    }

    /** The ranges and the extra range merged into sorted ranges that don't overlap. */
    @NotNull
    public static List<IntRange> combine(@NotNull List<IntRange> ranges, @NotNull IntRange range) {
        final List<IntRange> sorted = new ArrayList<>(ranges);
        sorted.add(range);
        sorted.sort(Comparator.comparingInt(IntRange::start));
        final List<IntRange> result = new ArrayList<>();
        for (IntRange next : sorted) {
            final int last = result.size() - 1;
            // Touching ranges merge too, since a start equal to the previous end passes; [0,3),
            // [3,5) and [4,9) become [0,9).
            if (last >= 0 && next.start <= result.get(last).end) {
                // Max keeps the larger end when the next range lies inside the previous one, so
                // [0,10) with [2,4) stays [0,10).
                result.set(last, new IntRange(result.get(last).start, Math.max(result.get(last).end, next.end)));
            } else {
                result.add(next);
            }
        }
        return result;
    }
}
