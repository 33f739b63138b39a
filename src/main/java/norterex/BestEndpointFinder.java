/*
 * Each cell passed to consider is mapped through the view to a pair of positions, and the
 * highest-scoring pair the predicate accepts as an end is kept for getBest, which stays null until
 * one is accepted.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Keeps the best-scoring cell of an alignment matrix that the predicate accepts as an end. */
final class BestEndpointFinder {
    private final EndpointPredicate predicate;
    /**
     * Starting at the lowest int lets the first accepted cell win whatever its score.
     */
    private int bestScore = Integer.MIN_VALUE;
    @Nullable
    private AlignmentEndpoint best;

    BestEndpointFinder(@NotNull EndpointPredicate predicate) {
        this.predicate = predicate;
    }

    void consider(@NotNull DiffView view, int score, int i, int j) {
        int first = view.mapFirstPair(i, j);
        int second = view.mapSecondPair(i, j);
        // With >= a tie goes to the later call: scores 5 then 5 keep the second cell's pair.
        if (score >= bestScore && predicate.isEndpoint(first, second)) {
            bestScore = score;
            best = new AlignmentEndpoint(first, second);
        }
    }

    @Nullable
    AlignmentEndpoint getBest() {
        return best;
    }
}
