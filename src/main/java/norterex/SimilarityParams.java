package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How similar two changes must be to count as moved: the similarity required for blocks of up to
 * each token count, the default beyond them, and the least token count that is compared at all.
 */
final class SimilarityParams {
    private final double defaultThreshold;
    private final int minTokenCount;
    private final int[] tokenCounts;
    private final double[] thresholds;

    private SimilarityParams(double defaultThreshold, int minTokenCount, int[] tokenCounts, double[] thresholds) {
        this.defaultThreshold = defaultThreshold;
        this.minTokenCount = minTokenCount;
        this.tokenCounts = tokenCounts;
        this.thresholds = thresholds;
    }

    /** @param minSimilarity the default similarity in percent */
    @NotNull
    static SimilarityParams create(int minSimilarity, int minTokenCount, @NotNull int[] tokenCounts, @NotNull double[] thresholds) {
        return new SimilarityParams(minSimilarity / 100.0, minTokenCount, tokenCounts, thresholds);
    }

    double getDefaultThreshold() {
        return defaultThreshold;
    }

    int getMinTokenCount() {
        return minTokenCount;
    }

    int[] getTokenCounts() {
        return tokenCounts;
    }

    double[] getThresholds() {
        return thresholds;
    }
}
