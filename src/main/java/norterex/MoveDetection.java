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

	static @NotNull SimilarityConfig createParams(final @NotNull PairMode mode) {
		final int minTokenCount;
		switch (mode) {
			case BY_INDEX:
				minTokenCount = minimumMoveTokenCount.getValue();
				break;
			case BY_TEXT:
				minTokenCount = minimumRelatedMoveTokenCount.getValue();
				break;
			default:
				throw new MatchException(null, null);
		}
		final int minSimilarity;
		switch (mode) {
			case BY_INDEX:
				minSimilarity = minimumMoveSimilarity.getValue();
				break;
			case BY_TEXT:
				minSimilarity = minimumRelatedMoveSimilarity.getValue();
				break;
			default:
				throw new MatchException(null, null);
		}
		final double[] scales;
		switch (mode) {
			case BY_INDEX:
				scales = new double[]{0.95, 0.85, 0.75, 0.6};
				break;
			case BY_TEXT:
				scales = new double[]{0.98, 0.9, 0.8, 0.7};
				break;
			default:
				throw new MatchException(null, null);
		}
		return SimilarityConfig.of(minSimilarity, minTokenCount, new int[]{4, 8, 16, 32}, scales);
	}

	static boolean isMoved(final @NotNull Change block, final @NotNull Change move, final boolean start, final double maxDistance, final @NotNull SimilarityCalculator matcher, final @NotNull Monitor2 await) throws CancelledException2 {
		return matcher.evaluatePair(
				start ? block.subChange(block.startLine, block.startLine + 1) : block.subChange(block.endLine - 1, block.endLine),
				start ? move.subChange(move.startLine, move.startLine + 1) : move.subChange(move.endLine - 1, move.endLine),
				maxDistance,
				await
		).isMatch();
	}
}
