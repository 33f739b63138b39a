/*
 * Moves pending pairs whose similarity is not scored into the plain change lists when their
 * offsets fit configured limits. Each instance reads its tolerances from settings and builds its
 * similarity model from the threshold setting. match walks the pending pairs. The mode decides
 * which pairs are examined, and pairs it does not select stay pending. An examined pair adds at
 * most one side to the moved lists, and an examined pair that is scored, or that fits neither
 * direction, appears nowhere in the result.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class MoveMatcher implements MoveDetection {
    private static final PropDescBase maxRemovedSubBlockTokenCountProp = new MaxRemovedSubBlockTokenCountProp();
    private static final PropDescBase maxRemovedSubBlockTokenWeightProp = new MaxRemovedSubBlockTokenWeightProp();
    private static final PropDescBase minSubBlockTokenCountSurplusProp = new MinSubBlockTokenCountSurplusProp();
    private static final PropDescBase minSubBlockTokenWeightSurplusProp = new MinSubBlockTokenWeightSurplusProp();
    private static final PropDescBase similarityThresholdProp = new SimilarityThresholdProp();

    @NotNull
    private final PairMode mode;
    private final Offset maxOffset;
    private final Offset sizeTolerance;
    private final Offset shiftTolerance;
    private final SimilarityCalculator similarityModel;

    /**
     * maxOffset comes from the match context; sizeTolerance and shiftTolerance each pair a token
     * count with a token weight taken from the settings.
     */
    MoveMatcher(@NotNull PairMode mode, @NotNull MatchContext matchContext) {
        this.similarityModel = createSimilarityModel();
        this.mode = mode;
        this.maxOffset = matchContext.getMaxOffset();
        this.sizeTolerance = new Offset(
            maxRemovedSubBlockTokenCountProp.getValue(),
            maxRemovedSubBlockTokenWeightProp.getValue()
        );
        this.shiftTolerance = new Offset(
            minSubBlockTokenCountSurplusProp.getValue(),
            minSubBlockTokenWeightSurplusProp.getValue()
        );
    }

    @NotNull
    @Override
    public DiffResult match(@NotNull DiffResult diff, @NotNull Monitor2 monitor) throws CancelledException {
        List<Change> movedLeftSide = new ArrayList<>();
        List<Change> movedRightSide = new ArrayList<>();
        List<PendingPair> unmovedPendingPairs = new ArrayList<>();

        for (var pendingPair : diff.getPendingPairs()) {
            monitor.checkCancelled(0);
            boolean isLeft = false;
            // PRIMARY_PRIMARY examines pairs whose left group is empty and RELATED_PRIMARY those
            // whose left group is not; any other mode throws MatchException.
            switch (mode) {
                case PRIMARY_PRIMARY:
                    isLeft = pendingPair.getLeft().group.isEmpty();
                    break;
                case RELATED_PRIMARY:
                    isLeft = !pendingPair.getLeft().group.isEmpty();
                    break;
                default:
                    throw new MatchException(null, null);
            }
            if (isLeft) {
                SimilarityResult similarity = this.similarityModel.evaluatePair(pendingPair.getLeft(), pendingPair.getRight(), monitor);
                // This pass drops a scored pair: it is neither moved nor kept pending.
                if (similarity.isScored()) {
                    continue;
                }
                // The left-as-first test runs first, and the reversed test runs only if it fails,
                // so a pair moves one side at most.
                if (isMovePair(pendingPair.getLeft(), pendingPair.getRight())) {
                    movedLeftSide.add(pendingPair.getLeft());
                } else if (isMovePair(pendingPair.getRight(), pendingPair.getLeft())) {
                    movedRightSide.add(pendingPair.getRight());
                }
            } else {
                unmovedPendingPairs.add(pendingPair);
            }
        }
        // Moved sides are appended to the existing change lists, and only the pairs the mode did
        // not select stay pending.
        return diff.withChanges(
            diff.getLeftChanges().plus(movedLeftSide),
            diff.getRightChanges().plus(movedRightSide),
            unmovedPendingPairs
        );
    }

    /**
     * The first change's offset must fit maxOffset, the second's must fit the size tolerance, and
     * their component-wise difference (first minus second) must fit the shift tolerance, so
     * argument order matters. For example, offsets (20, 60) and (15, 40) differ by (5, 20).
     */
    private boolean isMovePair(@NotNull Change left, @NotNull Change right) {
        Offset leftOffset = left.getOffset();
        Offset rightOffset = right.getOffset();
        Offset diff = new Offset(leftOffset.getX() - rightOffset.getX(), leftOffset.getY() - rightOffset.getY());
        return leftOffset.isWithin(this.maxOffset) &&
            rightOffset.isWithin(this.sizeTolerance) &&
            diff.isWithin(this.shiftTolerance);
    }

    /**
     * The two four-entry arrays line up by index: 4, 8, 16 and 32 sit beside 0.95, 0.85, 0.75 and
     * 0.65.
     */
    private static SimilarityCalculator createSimilarityModel() {
        SimilarityParams config = SimilarityParams.create(
            similarityThresholdProp.getValue(),
            0,
            new int[]{4, 8, 16, 32},
            new double[]{0.95, 0.85, 0.75, 0.65}
        );
        return new SimilarityCalculator(config);
    }
}
