package norterex;

import org.jetbrains.annotations.NotNull;

/** What the move detection passes of one pair mode share: the similarity model and the move thresholds. */
record MatchContext(@NotNull SimilarityCalculator comparer, @NotNull Thresholds thresholds) {
    @NotNull
    SimilarityCalculator getSimilarityModel() {
        return comparer;
    }

    /** The largest change that still counts as a small moved part. */
    @NotNull
    Offset getMaxOffset() {
        return new Offset(thresholds.count(), thresholds.weight());
    }
}
