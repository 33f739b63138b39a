/*
 * Declares the move-detection pass and the helpers that build its similarity matcher. createParams
 * picks, by pair mode, either the primary or the related pair of settings below, and combines them
 * with a fixed size array and a per-mode scale array. createMatcher wraps those parameters in a
 * SimilarityCalculator. isMoved asks such a matcher whether two changes match at one edge.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import org.jetbrains.annotations.NotNull;

interface MoveDetection {

	PropDescBase minimumMoveSimilarity = new MinimumMoveSimilarityProp();
	PropDescBase minimumMoveTokenCount = new MinimumMoveTokenCountProp();
	PropDescBase minimumRelatedMoveSimilarity = new MinimumRelatedMoveSimilarityProp();
	PropDescBase minimumRelatedMoveTokenCount = new MinimumRelatedMoveTokenCountProp();

	static @NotNull SimilarityCalculator createMatcher(final @NotNull PairMode mode) {
		return new SimilarityCalculator(createParams(mode));
	}

	static @NotNull SimilarityParams createParams(final @NotNull PairMode mode) {
		final int minTokenCount;
		// Any PairMode other than the two handled throws MatchException, here and in the two
		// switches below.
		switch (mode) {
			case PRIMARY_PRIMARY:
				minTokenCount = minimumMoveTokenCount.getValue();
				break;
			case RELATED_PRIMARY:
				minTokenCount = minimumRelatedMoveTokenCount.getValue();
				break;
			default:
				throw new MatchException(null, null);
		}
		final int minSimilarity;
		switch (mode) {
			case PRIMARY_PRIMARY:
				minSimilarity = minimumMoveSimilarity.getValue();
				break;
			case RELATED_PRIMARY:
				minSimilarity = minimumRelatedMoveSimilarity.getValue();
				break;
			default:
				throw new MatchException(null, null);
		}
		// Each mode has four scales, one per entry of the size array passed below;
		// RELATED_PRIMARY's are higher at every position, for example 0.98 against 0.95 first.
		final double[] scales;
		switch (mode) {
			case PRIMARY_PRIMARY:
				scales = new double[]{0.95, 0.85, 0.75, 0.6};
				break;
			case RELATED_PRIMARY:
				scales = new double[]{0.98, 0.9, 0.8, 0.7};
				break;
			default:
				throw new MatchException(null, null);
		}
		return SimilarityParams.create(minSimilarity, minTokenCount, new int[]{4, 8, 16, 32}, scales);
	}

	/** Runs this pass on {@code diff}. */
	@NotNull
	DiffResult match(@NotNull DiffResult diff, @NotNull Monitor2 monitor) throws CancelledException;

	/**
	 * Compares only one element of each change: with start set, the sub-change from start to start
	 * + 1, otherwise the one from end - 1 to end. The pair counts as moved if
	 * evaluatePairWithThreshold reports a match within maxDistance. Cancellation through the
	 * monitor surfaces as CancelledException.
	 */
	static boolean isMoved(final @NotNull Change block, final @NotNull Change move, final boolean start, final double maxDistance, final @NotNull SimilarityCalculator matcher, final @NotNull Monitor2 await) throws CancelledException {
		return matcher.evaluatePairWithThreshold(
				start ? block.subChange(block.start, block.start + 1) : block.subChange(block.end - 1, block.end),
				start ? move.subChange(move.start, move.start + 1) : move.subChange(move.end - 1, move.end),
				maxDistance,
				await
		).isMatch();
	}
}
