/*
 * run asks the factory for a comparison whose lines are int ids, so equal ids mean equal lines. It
 * then marks matched lines through recursive match calls: shared prefix and suffix first, then
 * unique anchors, and finally DiffAlgorithm for what is left. A last walk over the marks turns
 * each run of unmatched lines into a range. The arrays are fields set by run, so match and its
 * helpers only work after run has set them.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the changed line blocks of two texts. With unique anchors, lines that occur once on
 * each side are matched first (patience diff), so that a moved block stays one removal and one
 * addition; the rest is matched by {@link DiffAlgorithm}.
 */
final class DiffRunner {
    private final ComparisonFactory factory;
    private final ComparisonSettings settings;
    private final Monitor2 monitor;
    private final boolean uniqueAnchors;
    /**
     * Line ids of the two sides, set at the start of each run.
     */
    private int[] left;
    private int[] right;
    /**
     * Every mark is set on both sides in increasing order, so the n-th matched left line pairs
     * with the n-th matched right line; unmatched lines end up in change ranges.
     */
    private boolean[] matchedLeft;
    private boolean[] matchedRight;

    DiffRunner(@NotNull ComparisonFactory factory, @NotNull ComparisonSettings settings, @NotNull Monitor2 monitor, boolean uniqueAnchors) {
        this.factory = factory;
        this.settings = settings;
        this.monitor = monitor;
        this.uniqueAnchors = uniqueAnchors;
    }

    @NotNull
    List<ChangeRange> run() throws CancelledException {
        Comparison comparison = factory.createComparison(settings);
        left = comparison.left;
        right = comparison.right;
        matchedLeft = new boolean[left.length];
        matchedRight = new boolean[right.length];
        match(0, left.length, 0, right.length);

        List<ChangeRange> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < left.length || j < right.length) {
            // Matched pairs are skipped together, which keeps the walk aligned with how match
            // paired them.
            if (i < left.length && j < right.length && matchedLeft[i] && matchedRight[j]) {
                i++;
                j++;
                continue;
            }
            int i2 = i;
            while (i2 < left.length && !matchedLeft[i2]) {
                i2++;
            }
            int j2 = j;
            while (j2 < right.length && !matchedRight[j2]) {
                j2++;
            }
            if (i == i2 || j == j2) {
                // an insertion or removal goes down as far as the lines after it repeat its first lines
                while (i2 < left.length && j2 < right.length && matchedLeft[i2] && matchedRight[j2]
                        && (i == i2 ? right[j] == right[j2] : left[i] == left[i2])) {
                    i++;
                    i2++;
                    j++;
                    j2++;
                }
            }
            // Ends are inclusive, so an empty side gets end = start - 1.
            result.add(new MergedRange(i, i2 - 1, j, j2 - 1));
            i = i2;
            j = j2;
        }
        return result;
    }

    private void match(int lLo, int lHi, int rLo, int rHi) throws CancelledException {
        monitor.checkCancelled(0);
        // The prefix is trimmed before the suffix, so repeated lines are matched at the top first.
        while (lLo < lHi && rLo < rHi && left[lLo] == right[rLo]) {
            matchedLeft[lLo++] = true;
            matchedRight[rLo++] = true;
        }
        while (lLo < lHi && rLo < rHi && left[lHi - 1] == right[rHi - 1]) {
            matchedLeft[--lHi] = true;
            matchedRight[--rHi] = true;
        }
        // One side is empty here, so the other side's remaining lines stay unmatched as a pure
        // insertion or removal.
        if (lLo == lHi || rLo == rHi) {
            return;
        }
        List<int[]> anchors = uniqueAnchors ? findAnchors(lLo, lHi, rLo, rHi) : List.of();
        if (anchors.isEmpty()) {
            matchByDistance(lLo, lHi, rLo, rHi);
            return;
        }
        int l = lLo;
        int r = rLo;
        for (int[] anchor : anchors) {
            match(l, anchor[0], r, anchor[1]);
            matchedLeft[anchor[0]] = true;
            matchedRight[anchor[1]] = true;
            l = anchor[0] + 1;
            r = anchor[1] + 1;
        }
        match(l, lHi, r, rHi);
    }

    // the longest increasing chain of lines that occur once on each side of the range
    private List<int[]> findAnchors(int lLo, int lHi, int rLo, int rHi) {
        Map<Integer, int[]> occurrences = new HashMap<>();
        for (int i = lLo; i < lHi; i++) {
            // The array holds the left count, the last left index, the right count and the last
            // right index; right ids absent on the left cannot be anchors and are skipped.
            int[] o = occurrences.computeIfAbsent(left[i], id -> new int[]{0, -1, 0, -1});
            o[0]++;
            o[1] = i;
        }
        for (int j = rLo; j < rHi; j++) {
            int[] o = occurrences.get(right[j]);
            if (o != null) {
                o[2]++;
                o[3] = j;
            }
        }
        List<int[]> candidates = new ArrayList<>();
        // Candidates come in left order, so a chain increasing in right position increases on both
        // sides.
        for (int i = lLo; i < lHi; i++) {
            int[] o = occurrences.get(left[i]);
            if (o[0] == 1 && o[2] == 1) {
                candidates.add(new int[]{o[1], o[3]});
            }
        }
        // patience sorting on the right positions
        int n = candidates.size();
        int[] tails = new int[n];
        int[] previous = new int[n];
        int length = 0;
        // tails[m] indexes the candidate ending the chain of length m+1 with the smallest right
        // position. Example with right positions 5, 2, 7, 3: tails becomes [1, 3], length 2, and
        // the chain has positions 2 then 3.
        for (int k = 0; k < n; k++) {
            int pos = candidates.get(k)[1];
            int lo = 0;
            int hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (candidates.get(tails[mid])[1] < pos) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            previous[k] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = k;
            length = Math.max(length, lo + 1);
        }
        int[][] chain = new int[length][];
        // Follows the previous links back from the last tail, filling the chain from its end.
        for (int k = length > 0 ? tails[length - 1] : -1, p = length - 1; k >= 0; k = previous[k], p--) {
            chain[p] = candidates.get(k);
        }
        return Arrays.asList(chain);
    }

    private void matchByDistance(int lLo, int lHi, int rLo, int rHi) throws CancelledException {
        // The ranges are copied so DiffAlgorithm sees indices from 0; lLo and rLo are added back
        // when marking.
        int[] a = Arrays.copyOfRange(left, lLo, lHi);
        int[] b = Arrays.copyOfRange(right, rLo, rHi);
        List<DiffChunk> changes = DiffAlgorithm.changes(a, b, Long.MAX_VALUE, monitor);
        int i = 0;
        int j = 0;
        for (DiffChunk change : changes) {
            // The lines before each chunk are paired in order, with i and j advancing together.
            while (i < change.leftStart()) {
                matchedLeft[lLo + i++] = true;
                matchedRight[rLo + j++] = true;
            }
            i = change.leftEnd() + 1;
            j = change.rightEnd() + 1;
        }
        // The lines after the last chunk are paired the same way.
        while (i < a.length) {
            matchedLeft[lLo + i++] = true;
            matchedRight[rLo + j++] = true;
        }
    }
}
