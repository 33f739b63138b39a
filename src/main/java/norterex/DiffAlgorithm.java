/*
 * Finds which ids of two int sequences belong to a longest common subsequence and reports the
 * result as DiffChunk runs. The run method strips the common prefix and suffix, asks middleSnake
 * for a diagonal run in the middle of an optimal edit path, marks it and recurses on the two
 * halves on either side, setting flags in matchedA and matchedB. The flags pair in order: the k-th
 * matched id of a goes with the k-th of b. Once run has finished, changes or matches walk both
 * flag arrays together. The steps counter is shared by every recursive call, so maxSteps bounds
 * the whole comparison.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Myers' O(ND) difference algorithm in linear space on two sequences of ids.
 */
final class DiffAlgorithm {
    private final int[] a;
    private final int[] b;
    private final boolean[] matchedA;
    private final boolean[] matchedB;
    private final Monitor2 monitor;
    private final long maxSteps;
    private long steps;

    private DiffAlgorithm(int[] a, int[] b, long maxSteps, Monitor2 monitor) {
        this.a = a;
        this.b = b;
        this.matchedA = new boolean[a.length];
        this.matchedB = new boolean[b.length];
        this.maxSteps = maxSteps;
        this.monitor = monitor;
    }

    /** The matched runs ({@code policy} true) or the changed regions of the two token sequences. */
    @NotNull
    static List<DiffChunk> compute(@NotNull SequenceSource source, @NotNull SequenceSourceAdapter adapter,
                                   @NotNull DiffPolicy policy, @NotNull Monitor2 monitor) throws CancelledException {
        // run covers the source's lengths rather than the arrays' lengths, so those lengths must
        // not exceed the adapter's arrays.
        DiffAlgorithm algorithm = new DiffAlgorithm(adapter.left(), adapter.right(), Long.MAX_VALUE, monitor);
        algorithm.run(0, source.getLeftLength(), 0, source.getRightLength());
        int matched = 0;
        for (boolean m : algorithm.matchedA) {
            matched += m ? 1 : 0;
        }
        monitor.checkCancelled(matched);
        return policy.reportMatches() ? algorithm.matches() : algorithm.changes();
    }

    /** The changed regions of {@code a} and {@code b}, or {@code null} if that takes more than {@code maxSteps}. */
    @Nullable
    static List<DiffChunk> changes(@NotNull int[] a, @NotNull int[] b, long maxSteps, @NotNull Monitor2 monitor) throws CancelledException {
        DiffAlgorithm algorithm = new DiffAlgorithm(a, b, maxSteps, monitor);
        if (!algorithm.run(0, a.length, 0, b.length)) {
            return null;
        }
        return algorithm.changes();
    }

    /**
     * Each chunk spans the unmatched stretch on both sides up to their next matched ids. For
     * a=[1,3] and b=[1,2,3], the walk stops at i=1, j=1 and gives ("different", 1, 0, 1, 1), whose
     * empty left side ends one before its start.
     */
    private List<DiffChunk> changes() {
        List<DiffChunk> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            if (i < a.length && j < b.length && matchedA[i] && matchedB[j]) {
                i++;
                j++;
                continue;
            }
            int i2 = i;
            while (i2 < a.length && !matchedA[i2]) {
                i2++;
            }
            int j2 = j;
            while (j2 < b.length && !matchedB[j2]) {
                j2++;
            }
            result.add(new DiffChunk("different", i, i2 - 1, j, j2 - 1));
            i = i2;
            j = j2;
        }
        return result;
    }

    /**
     * Unmatched ids on either side are skipped one at a time; a run continues while both sides
     * stay matched, so adjacent matched stretches merge into one "equal" chunk.
     */
    private List<DiffChunk> matches() {
        List<DiffChunk> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < a.length && j < b.length) {
            if (!matchedA[i]) {
                i++;
            } else if (!matchedB[j]) {
                j++;
            } else {
                int i0 = i;
                int j0 = j;
                while (i < a.length && j < b.length && matchedA[i] && matchedB[j]) {
                    i++;
                    j++;
                }
                result.add(new DiffChunk("equal", i0, i - 1, j0, j - 1));
            }
        }
        return result;
    }

    private boolean run(int aLo, int aHi, int bLo, int bHi) throws CancelledException {
        while (aLo < aHi && bLo < bHi && a[aLo] == b[bLo]) {
            matchedA[aLo++] = true;
            matchedB[bLo++] = true;
        }
        while (aLo < aHi && bLo < bHi && a[aHi - 1] == b[bHi - 1]) {
            matchedA[--aHi] = true;
            matchedB[--bHi] = true;
        }
        // Once one side is empty, what remains on the other side stays unmatched and becomes an
        // insertion or a deletion.
        if (aLo == aHi || bLo == bHi) {
            return true;
        }
        int[] snake = middleSnake(aLo, aHi, bLo, bHi);
        if (snake == null) {
            return false;
        }
        for (int x = snake[0], y = snake[1]; x < snake[2]; x++, y++) {
            matchedA[x] = true;
            matchedB[y] = true;
        }
        // The && stops the second half once the step budget has run out in the first.
        return run(aLo, snake[0], bLo, snake[1]) && run(snake[2], aHi, snake[3], bHi);
    }

    // {x, y, u, v}: a snake from (x, y) to (u, v) on the middle of an optimal path
    @Nullable
    private int[] middleSnake(int aLo, int aHi, int bLo, int bHi) throws CancelledException {
        int n = aHi - aLo;
        int m = bHi - bLo;
        int delta = n - m;
        boolean odd = (delta & 1) != 0;
        // An edit path of length D has its middle snake at d = ceil(D/2), and D is at most n + m,
        // so d never has to exceed max.
        int max = (n + m + 1) / 2;
        // With off = max + 1, the indices off + k - 1 and off + k + 1 for k in [-max, max] stay
        // within 0..2 * max + 2, which is why each array has 2 * max + 3 slots.
        int off = max + 1;
        int[] vf = new int[2 * max + 3];
        int[] vb = new int[2 * max + 3];
        for (int d = 0; d <= max; d++) {
            monitor.checkCancelled(-1);
            // Each d adds d + 1 to the shared counter, one for each diagonal that a pass examines;
            // passing maxSteps makes run return false.
            steps += d + 1;
            if (steps > maxSteps) {
                return null;
            }
            for (int k = -d; k <= d; k += 2) {
                // Diagonal k is x - y. The path steps down from k + 1 (x kept) at the lower edge
                // or when that diagonal reaches further; otherwise it steps right from k - 1 (x +
                // 1).
                int x = k == -d || k != d && vf[off + k - 1] < vf[off + k + 1] ? vf[off + k + 1] : vf[off + k - 1] + 1;
                int y = x - k;
                int x0 = x;
                int y0 = y;
                while (x < n && y < m && a[aLo + x] == b[bLo + y]) {
                    x++;
                    y++;
                }
                vf[off + k] = x;
                // The backward search counts x from the ends, so its diagonal kr corresponds to
                // the forward diagonal delta - k. The paths overlap when the two x reaches add up
                // to n or more.
                int kr = delta - k;
                // With an odd delta, the overlap can only first appear in the forward pass,
                // checked against the backward reaches of d - 1.
                if (odd && kr >= -(d - 1) && kr <= d - 1 && x + vb[off + kr] >= n) {
                    return new int[]{aLo + x0, bLo + y0, aLo + x, bLo + y};
                }
            }
            for (int k = -d; k <= d; k += 2) {
                int x = k == -d || k != d && vb[off + k - 1] < vb[off + k + 1] ? vb[off + k + 1] : vb[off + k - 1] + 1;
                int y = x - k;
                int x0 = x;
                int y0 = y;
                while (x < n && y < m && a[aHi - 1 - x] == b[bHi - 1 - y]) {
                    x++;
                    y++;
                }
                vb[off + k] = x;
                int kf = delta - k;
                if (!odd && kf >= -d && kf <= d && x + vf[off + kf] >= n) {
                    // The reversed snake is turned back into forward coordinates, so the returned
                    // start (n - x, m - y) comes before its end.
                    return new int[]{aLo + n - x, bLo + m - y, aLo + n - x0, bLo + m - y0};
                }
            }
        }
        throw new IllegalStateException();
    }
}
