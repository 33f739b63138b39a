package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the changed regions of two token sequences within the inner-line limits. */
final class MatchFinder {
    private MatchFinder() {
    }

    /**
     * @param maxSteps              computation steps after which the search gives up
     * @param searchDistance        the largest number of changed tokens, in percent of all tokens, that is accepted
     * @param searchDistanceMinTokens the token count from which on {@code searchDistance} applies
     * @return the changed regions, or {@code null} if a limit was exceeded
     */
    @Nullable
    static List<DiffChunk> findMatches(@NotNull int[][] sequence, int maxSteps, @NotNull Monitor2 monitor, int searchDistance,
                                       int searchDistanceMinTokens) throws CancelledException {
        List<DiffChunk> changes = DiffAlgorithm.changes(sequence[0], sequence[1], maxSteps, monitor);
        if (changes == null) {
            return null;
        }
        long total = (long) sequence[0].length + sequence[1].length;
        if (total >= searchDistanceMinTokens && searchDistance < 100) {
            long changed = 0;
            for (DiffChunk change : changes) {
                changed += change.leftCount() + change.rightCount();
            }
            if (changed * 100 > searchDistance * total) {
                return null;
            }
        }
        return changes;
    }
}
