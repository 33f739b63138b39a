/*
 * Scores two tokenized changes by token weight. evaluatePair picks a threshold from the shorter
 * side's token count and declines pairs below the minimum count. Both entry points then reach
 * computeWeightedScore. It first rejects pairs too short to meet the threshold, then runs the diff
 * algorithm on remapped token ids under a monitor that can stop early. Finally it subtracts the
 * left weight covered by the returned chunks and scales the rest against both sides' total weight.
 * Every rejection, early stop or untokenized side yields -1.0, with the threshold attached.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class SimilarityCalculator {
    @NotNull
    private final SimilarityParams config;

    SimilarityCalculator(@NotNull SimilarityParams config) {
        this.config = config;
    }

    /**
     * The loop returns at the first bound that is at least tokenCount, so with ascending bounds
     * this is the smallest such bound. Counts of zero or less, or above every bound, get the
     * default. With bounds 4, 8, 16 and 32, a count of 10 stops at 16, index 2.
     */
    double thresholdFor(int tokenCount) {
        if (tokenCount <= 0) {
            return this.config.getDefaultThreshold();
        }
        final int[] tokenCounts = this.config.getTokenCounts();
        for (int i = 0; i < tokenCounts.length; i++) {
            if (tokenCount <= tokenCounts[i]) {
                return this.config.getThresholds()[i];
            }
        }
        return this.config.getDefaultThreshold();
    }

    @NotNull
    SimilarityResult evaluatePair(@NotNull Change left, @NotNull Change right, @NotNull Monitor2 monitor) throws CancelledException {
        // The shorter side's count decides both the threshold and the minimum-count cutoff. The
        // threshold is looked up first, so even a declined pair reports it.
        int tokenCount = Math.min(left.getTokenCount(), right.getTokenCount());
        double threshold = thresholdFor(tokenCount);
        if (tokenCount < this.config.getMinTokenCount()) {
            return new SimilarityResult(threshold, -1.0);
        }
        return computeBlockSimilarity(left, right, threshold, monitor);
    }

    @NotNull
    SimilarityResult evaluatePairWithThreshold(@NotNull Change left, @NotNull Change right, double threshold, @NotNull Monitor2 monitor) throws CancelledException {
        return computeBlockSimilarity(left, right, threshold, monitor);
    }

    @NotNull
    private static SimilarityResult computeBlockSimilarity(@NotNull final Change left, @NotNull final Change right, final double threshold, @NotNull final Monitor2 monitor) throws CancelledException {
        // Both sides must be tokenized and share one token table, checked by reference, because
        // their ids are compared as plain integers.
        if (left.isTokenized() && right.isTokenized()) {
            DiffOptions3 tokens = left.getTokens();
            Check.check(tokens == right.getTokens());
            double score = computeWeightedScore(
                tokens,
                left.getTokenIds(),
                left.getTokenStart(),
                left.getTokenEnd(),
                left.getWeights(),
                right.getTokenIds(),
                right.getTokenStart(),
                right.getTokenEnd(),
                right.getWeights(),
                threshold,
                monitor
            );
            return new SimilarityResult(threshold, score);
        }
        return new SimilarityResult(threshold, -1.0);
    }

    private static double computeWeightedScore(
        @NotNull final DiffOptions3 tokens,
        @NotNull final int[] leftTokens, final int leftStart, final int leftEnd, @NotNull final int[] leftWeight,
        @NotNull final int[] rightTokens, final int rightStart, final int rightEnd, @NotNull final int[] rightWeight,
        final double threshold,
        @NotNull final Monitor2 monitor
    ) throws CancelledException {
        final int localLeftLength = leftEnd - leftStart;
        final int localRightLength = rightEnd - rightStart;
        final int leftWeightMax = maxRange(leftWeight, leftStart, leftEnd);
        final int rightWeightMax = maxRange(rightWeight, rightStart, rightEnd);
        final int maxRequiredTokenCount = Math.max(leftWeightMax, rightWeightMax);
        final int leftWeightTotal = sumRange(leftWeight, leftStart, leftEnd);
        final int rightWeightTotal = sumRange(rightWeight, rightStart, rightEnd);
        final long weightTotal = (long) leftWeightTotal + rightWeightTotal;
        // This is the fewest tokens the diff must reach: ceil(threshold * weightTotal / (2 * max
        // weight)). Threshold 0.5, total weight 40 and max weight 4 give ceil(2.5) = 3, and a max
        // weight of 0 gives 0.
        final int minMatchTokens = minMatchTokens(weightTotal, maxRequiredTokenCount, threshold);
        // A shorter side with fewer tokens than that is rejected before any diff work.
        if (Math.min(localLeftLength, localRightLength) < minMatchTokens) {
            return -1.0;
        }
        SequenceSource tokenSequences = buildTokenSequences(tokens, leftTokens, leftStart, leftEnd, rightTokens, rightStart, rightEnd);
        SequenceSourceAdapter integerDataHolder = new SequenceSourceAdapter(tokenSequences);
        DiffPolicy policy = new DiffPolicy(true);

        List<DiffChunk> tokensResult;
        try {
            // The limit monitor gets minMatchTokens and the caller's monitor; a MoveLimitException
            // from it abandons the pair as unscored.
            tokensResult = DiffAlgorithm.compute(tokenSequences, integerDataHolder, policy, new MoveLimitMonitor(minMatchTokens, monitor));
        } catch (MoveLimitException e) {
            return -1.0;
        } catch (CancelledException e) {
            // Any other cancellation consults the caller's monitor, which may pass it on; if that
            // returns normally, the pair is unscored.
            monitor.checkCancelled(0);
            return -1.0;
        }

        // Score = 2 * (left total minus left weight inside the chunks, ends inclusive) / both
        // totals. Left and right totals of 10 each, with chunks covering 4, give 2 * 6 / 20 = 0.6.
        // A zero total weight scores 1.0.
        int unmatchedLeftWeight = leftWeightTotal;
        for (DiffChunk tokensResult1 : tokensResult) {
            // Chunk bounds are relative to the extracted left slice, so adding leftStart maps them
            // back into the full weight array.
            final int localLeftStart = leftStart + tokensResult1.getStart();
            final int localLeftEnd = leftStart + tokensResult1.getEnd();
            unmatchedLeftWeight -= sumInclusiveRange(leftWeight, localLeftStart, localLeftEnd);
        }
        return weightTotal == 0 ? 1.0 : 2.0 * unmatchedLeftWeight / weightTotal;
    }

    private static int minMatchTokens(final long weightTotal, final int maxRequiredTokenCount, final double threshold) {
        return maxRequiredTokenCount > 0 ? (int) Math.ceil(threshold * weightTotal / (2.0 * maxRequiredTokenCount)) : 0;
    }

    /**
     * True only when the budget is strictly greater than the token delta: budget 7 against delta 6
     * gives true, and 6 against 6 gives false.
     */
    private static boolean exceedsBudget(final int leftLength, final int rightLength, final int lcsLength, final int budget) {
        return budget > computeTokenDelta(leftLength, rightLength, lcsLength);
    }

    /**
     * Counts the tokens outside a common subsequence on both sides, in long so that adding two
     * ints cannot overflow; lengths 10 and 8 with an LCS of 6 give 6.
     */
    private static long computeTokenDelta(final int leftLength, final int rightLength, final int lcsLength) {
        return (long) leftLength + rightLength - 2L * lcsLength;
    }

    @NotNull
    private static SequenceSource buildTokenSequences(
        @NotNull final DiffOptions3 tokens,
        @NotNull final int[] leftTokens, final int leftStart, final int leftEnd,
        @NotNull final int[] rightTokens, final int rightStart, final int rightEnd
    ) {
        final int[] leftTokenValues = new int[leftEnd - leftStart];
        final int[] rightTokensValues = new int[rightEnd - rightStart];
        // An insertion-ordered set of every id seen, left side first. The token table builds a
        // mapping from it, and both arrays are then passed through that mapping.
        Set<Integer> uniqueTokenIds = new LinkedHashSet<>();
        for (int i = 0; i < leftTokenValues.length; i++) {
            final int tokenId = leftTokens[leftStart + i];
            leftTokenValues[i] = tokenId;
            uniqueTokenIds.add(tokenId);
        }
        for (int i = 0; i < rightTokensValues.length; i++) {
            final int tokenId = rightTokens[rightStart + i];
            rightTokensValues[i] = tokenId;
            uniqueTokenIds.add(tokenId);
        }

        TokenMapping mapping = tokens.createMapping(uniqueTokenIds);
        for (int i = 0; i < leftTokenValues.length; i++) {
            leftTokenValues[i] = mapping.map(leftTokenValues[i]);
        }
        for (int i = 0; i < rightTokensValues.length; i++) {
            rightTokensValues[i] = mapping.map(rightTokensValues[i]);
        }
        int uniqueTokenCount = mapping.getDistinctCount();
        return new TokenSequences(uniqueTokenCount, leftTokenValues, rightTokensValues);
    }

    /**
     * Starts from 0, so an empty range yields 0, which makes minMatchTokens return 0.
     */
    private static int maxRange(@NotNull final int[] values, final int start, final int end) {
        int max = 0;
        for (int i = start; i < end; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    private static int sumRange(@NotNull final int[] values, final int start, final int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += values[i];
        }
        return sum;
    }

    /**
     * Unlike sumRange, both ends are inclusive; a start past the end sums to 0.
     */
    private static int sumInclusiveRange(@NotNull final int[] values, final int start, final int end) {
        if (start > end) {
            return 0;
        }
        int sum = 0;
        for (int i = start; i <= end; i++) {
            sum += values[i];
        }
        return sum;
    }
}
