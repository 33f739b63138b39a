/*
 * Pairs left and right changes whose similarity is scored and that pass MoveDetection.isMoved for
 * both flag values, keeping only mutual best matches. A first pass compares every right change
 * with every left change. It records each qualifying candidate in discovery order and tracks, for
 * each change, the candidates tied at its top score. A second pass walks the candidates in that
 * order and accepts one when it is the top for both its changes, neither change is taken yet, and,
 * in RELATED_PRIMARY mode, that top is unshared. Accepted changes leave the change lists, and
 * their pairs become matches.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class UniqueMatchFinder implements MoveDetection {
    @NotNull
    private final PairMode mode;
    @NotNull
    private final SimilarityCalculator similarityModel;

    UniqueMatchFinder(@NotNull PairMode mode, @NotNull MatchContext matchContext) {
        this.mode = mode;
        this.similarityModel = matchContext.getSimilarityModel();
    }

    @NotNull
    @Override
    public DiffResult match(@NotNull DiffResult diff, @NotNull Monitor2 monitor) throws CancelledException {
        ChangeList leftChanges = diff.getLeftChanges();
        ChangeList rightChanges = diff.getRightChanges();
        // Identity maps key by Change reference, so distinct Change objects that compare equal
        // keep separate best-match lists.
        Map<Change, List<ChangePair>> leftChangeMatches = new IdentityHashMap<>();
        Map<Change, List<ChangePair>> rightChangeMatches = new IdentityHashMap<>();
        List<ChangePair> candidates = new ArrayList<>();

        for (Change right : rightChanges) {
            for (Change left : leftChanges) {
                monitor.checkCancelled(0);
                // Pairs whose groups the mode rejects are never scored.
                if (!this.mode.matches(left.group, right.group)) {
                    continue;
                }
                // Only pairs with different owners or different groups are scored; same-owner
                // pairs in an equal group are skipped.
                if (left.owner != right.owner || !left.group.equals(right.group)) {
                    SimilarityResult similarity = this.similarityModel.evaluatePair(left, right, monitor);
                    // A candidate must be scored and pass isMoved with both flag values, each time
                    // against the threshold that evaluatePair chose.
                    if (similarity.isScored() &&
                        MoveDetection.isMoved(left, right, true, similarity.getThreshold(), this.similarityModel, monitor) &&
                        MoveDetection.isMoved(left, right, false, similarity.getThreshold(), this.similarityModel, monitor)) {
                        ChangePair candidate = new ChangePair(left, right, similarity.getScore());
                        candidates.add(candidate);
                        addBestMatch(leftChangeMatches, left, candidate);
                        addBestMatch(rightChangeMatches, right, candidate);
                    }
                }
            }
        }
        // Candidates are appended right-major, then by left, so this asserts that they follow both
        // lists' comparison order, with the right change first and the left change breaking ties.
        checkOrder(candidates, rightChanges, leftChanges);

        Set<Change> matchedLeftChanges = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Change> matchedRightChanges = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ChangePair> result = new ArrayList<>();

        for (ChangePair candidate : candidates) {
            monitor.checkCancelled(0);
            List<ChangePair> leftMatches = leftChangeMatches.get(candidate.getLeft());
            List<ChangePair> rightMatches = rightChangeMatches.get(candidate.getRight());
            checkOrder(leftMatches, rightChanges, leftChanges);
            checkOrder(rightMatches, rightChanges, leftChanges);
            // Acceptance is first come, first served in candidate order. A candidate must be top
            // for both its changes, and both changes must still be free. In RELATED_PRIMARY each
            // side needs exactly one top entry, so a tie at either change's top score blocks every
            // candidate for that change.
            if (leftMatches.contains(candidate) && rightMatches.contains(candidate) && (this.mode != PairMode.RELATED_PRIMARY || (leftMatches.size() == 1 && rightMatches.size() == 1)) && !matchedLeftChanges.contains(candidate.getLeft()) && !matchedRightChanges.contains(candidate.getRight())) {
                matchedLeftChanges.add(candidate.getLeft());
                matchedRightChanges.add(candidate.getRight());
                result.add(candidate);
            }
        }
        return diff.withMatches(result, leftChanges.without(matchedLeftChanges), rightChanges.without(matchedRightChanges));
    }

    /**
     * Asserts the list is ordered by right change, then by left change, using each list's own
     * comparison.
     */
    private static void checkOrder(@NotNull final List<ChangePair> changePairs, @NotNull final ChangeList rightChanges, @NotNull final ChangeList leftChanges) {
        for (int i = 1; i < changePairs.size(); i++) {
            final var prev = changePairs.get(i - 1);
            final var next = changePairs.get(i);
            int cmp = rightChanges.compareChanges(prev.getRight(), next.getRight());
            Check.check(
                cmp < 0 || (cmp == 0 && leftChanges.compareChanges(prev.getLeft(), next.getLeft()) <= 0)
            );
        }
    }

    /**
     * Keeps every candidate tied at the top score, within 1e-7. With a best of 0.80, a candidate
     * of 0.85 replaces the list, 0.80000005 joins it, and 0.70 is ignored.
     */
    private static void addBestMatch(@NotNull Map<Change, List<ChangePair>> matches, @NotNull Change change, @NotNull ChangePair candidate) {
        List<ChangePair> changePairs = matches.computeIfAbsent(change, c -> new ArrayList<>());
        if (changePairs.isEmpty() || candidate.getScore() > changePairs.getFirst().getScore() + 1.0E-7) {
            changePairs.clear();
            changePairs.add(candidate);
            return;
        }
        if (Math.abs(candidate.getScore() - changePairs.getFirst().getScore()) <= 1.0E-7) {
            changePairs.add(candidate);
        }
    }
}
