package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects sub block moves.
 */
class MoveDetector2 implements MoveDetection {

	// region Fields

	private static final PropDescBase primaryTokenCountProp = new MinMovedTokenCountProp();
	private static final PropDescBase primaryTokenWeightProp = new MinMovedTokenWeightProp();
	private static final PropDescBase relatedTokenCountProp = new MinRelatedMovedTokenCountProp();
	private static final PropDescBase relatedTokenWeightProp = new MinRelatedMovedTokenWeightProp();

	/**
	 * The kind of pair being compared.
	 */
	@NotNull
	private final PairMode kind;

	/**
	 * The detection thresholds.
	 */
	@NotNull
	private final Thresholds thresholds;

	/**
	 * The comparer.
	 */
	@NotNull
	private final SimilarityCalculator comparer;

	// endregion Fields

	// region Configuration

	/**
	 * Creates the thresholds of a pair type.
	 * <p>
	 * The minimum token count and minimum token weight are configured via
	 * properties.
	 * </p>
	 *
	 * @param kind the pair type.
	 * @return the thresholds.
	 */
	@NotNull
	static Thresholds createMatcher(@NotNull final PairMode kind) {
		return switch (kind) {
			case PRIMARY_PRIMARY ->
				new Thresholds(primaryTokenCountProp.getValue(),
					primaryTokenWeightProp.getValue());
			case RELATED_PRIMARY ->
				new Thresholds(relatedTokenCountProp.getValue(),
					relatedTokenWeightProp.getValue());
		};
	}

	/**
	 * Creates a new move detector.
	 *
	 * @param kind the pair being detected.
	 * @param context supplies the thresholds and the comparer.
	 */
	MoveDetector2(@NotNull final PairMode kind, @NotNull final MatchContext context) {
		this.kind = kind;
		this.thresholds = context.thresholds();
		this.comparer = context.comparer();
	}

	// endregion Configuration

	// region API

	@NotNull
	@Override
	public DiffResult match(@NotNull final DiffResult diff, @NotNull final Monitor2 cancelCheck)
		throws CancelledException {
		ChangeList left = diff.getLeft();
		ChangeList right = diff.getRight();
		final List<ChangePair> moved = new ArrayList<>();

		final LocalAligner localAligner = new LocalAligner();
		final DiffAligner moveEdges = new DiffAligner();
		final CancelCheck costModel = createCostModel(cancelCheck);
		final MatchBudget budget = new MatchBudget();

		while ( !left.isEmpty() && !right.isEmpty() && !budget.isExhausted() ) {
			final MovedBlockMatch match = findBlocks(left, right, localAligner, moveEdges, costModel, budget,
				cancelCheck);
			if ( match == null ) {
				break;
			}

			moved.add(match.match);
			left = left.split(match.left, match.match.getLeft());
			right = right.split(match.right, match.match.getRight());
		}

		return diff.withRemaining(moved, left, right);
	}

	// endregion API

	// region Impl

	/**
	 * Finds the best matching block.
	 *
	 * @param left        the unmatched input blocks on the left.
	 * @param right       the unmatched input blocks on the right.
	 * @param localAligner aligns block pairs.
	 * @param moveEdges   computes move range boundaries.
	 * @param costModel   bounds alignment and move-range work before it starts.
	 * @param budget      tracks the remaining work for the whole move-detection pass.
	 * @return the move match, or {@code null} if nothing could be found.
	 * @throws CancelledException if the operation is canceled
	 */
	@Nullable
	private MovedBlockMatch findBlocks(@NotNull final ChangeList left, @NotNull final ChangeList right,
		@NotNull final LocalAligner localAligner, @NotNull final DiffAligner moveEdges,
		@NotNull final CancelCheck costModel, @NotNull final MatchBudget budget,
		@NotNull final Monitor2 cancelCheck) throws CancelledException {
		MovedBlockMatch bestMove = null;

		// Attempt to expand all matching blocks and find match length
		for ( final Change leftBlock : left ) {
			cancelCheck.checkCancelled(0);
			for ( final Change rightBlock : right ) {
				cancelCheck.checkCancelled(0);
				if ( !kind.matches(leftBlock.group, rightBlock.group) ) {
					continue;
				}

				final long pairCost = pairCost(leftBlock.length(), rightBlock.length());
				if ( pairCost > 100000000L ) {
					continue;
				}
				if ( !budget.canSpend(pairCost) ) {
					return bestMove;
				}

				final SidePairSequence pair = new SidePairSequence(leftBlock, rightBlock);
				final LocalAlignment alignment;
				try {
					alignment = localAligner.align(pair, costModel);
				} catch (final CancelledException ignored) {
					cancelCheck.checkCancelled(0);
					return bestMove;
				}
				if ( alignment == null || !isBigEnough(alignment) ) {
					continue;
				}

				final MovedBlockMatch move = matchPair(leftBlock, rightBlock, pair, alignment, moveEdges, costModel,
					budget, cancelCheck);
				if ( move != null && isBetter(move, bestMove) ) {
					bestMove = move;
				}
				if ( budget.isExhausted() ) {
					return bestMove;
				}
			}
		}
		return bestMove;
	}

	/**
	 * Matches a given pair and returns a full move.
	 *
	 * @param leftBlock   the left input block.
	 * @param rightBlock  the right input block.
	 * @param pair        the aligned block pair.
	 * @param alignByTokens the matched block pair.
	 * @param moveEdges   computes move range boundaries.
	 * @param costModel   bounds work for candidate range computation.
	 * @param budget      tracks the remaining work.
	 * @param cancelCheck the cancellation handler.
	 * @return a match, or <code>null</code> if none is present.
	 */
	@Nullable
	private MovedBlockMatch matchPair(@NotNull final Change leftBlock, @NotNull final Change rightBlock,
		@NotNull final SidePairSequence pair, @NotNull final LocalAlignment alignByTokens,
		@NotNull final DiffAligner moveEdges, @NotNull final CancelCheck costModel, @NotNull final MatchBudget budget,
		@NotNull final Monitor2 cancelCheck) throws CancelledException {
		final IndexPair minPoint = new IndexPair(alignByTokens.leftRange().start(), alignByTokens.rightRange().start());
		final IndexPair maxPoint = new IndexPair(alignByTokens.leftRange().end(), alignByTokens.rightRange().end());

		final Set<IndexPair> firstEdges = collectStartCandidates(leftBlock, rightBlock, pair, minPoint,
			moveEdges, costModel, budget, cancelCheck);
		final Set<IndexPair> lastEdges = collectEndCandidates(leftBlock, rightBlock, pair, maxPoint,
			moveEdges, costModel, budget, cancelCheck);

		final Set<RangePair> edgeRanges = new LinkedHashSet<>();
		for ( final IndexPair first : firstEdges ) {
			for ( final IndexPair last : lastEdges ) {
				if ( first.first() <= alignByTokens.leftRange().start() &&
					first.second() <= alignByTokens.rightRange().start() &&
					last.first() >= alignByTokens.leftRange().end() &&
					last.second() >= alignByTokens.rightRange().end() ) {
					edgeRanges.add(new RangePair(new IndexRange(first.first(), last.first()),
						new IndexRange(first.second(), last.second())));
				}
			}
		}

		MovedBlockMatch bestMove = null;
		for ( final RangePair range : edgeRanges ) {
			final Change moveLeft = leftBlock.restrict(range.left.start(), range.left.end());
			final Change moveRight = rightBlock.restrict(range.right.start(), range.right.end());
			final MatchedPair byMove = alignRange(moveLeft, moveRight, cancelCheck);
			if ( byMove == null ) {
				continue;
			}

			final MatchedPair byTokens = trimBlock(alignByTokens, cancelCheck, range, byMove);

			if ( byTokens == null ||
				byTokens.left().index == byTokens.right().index && byTokens.left().group.equals(byTokens.right().group) ) {
				continue;
			}

			final MovedBlockMatch move = new MovedBlockMatch(
				new ChangePair(byTokens.left(), byTokens.right(),
					byTokens.similarity().cost()),
				leftBlock, rightBlock, alignByTokens.length());

			if ( isLongerThan(move, bestMove) ) {
				bestMove = move;
			}
		}

		return bestMove;
	}

	@Nullable
	private MatchedPair trimBlock(@NotNull final LocalAlignment alignByTokens,
		@NotNull final Monitor2 cancelCheck, @NotNull final RangePair range,
		@NotNull final MatchedPair byMove) throws CancelledException {
		double moveScore = byMove.similarity.score();
		Change moveLeft = byMove.left;
		Change moveRight = byMove.right;

		// If the range starts before the alignment and its start edge doesn't hold, drop the first element
		if ( startsBefore(range, alignByTokens) &&
			!MoveDetection.isMoved(moveLeft, moveRight, true, moveScore, comparer, cancelCheck) ) {
			if ( moveLeft.start + 1 >= moveLeft.end ||
				moveRight.start + 1 >= moveRight.end ) {
				return null;
			}
			moveLeft = moveLeft.subChange(moveLeft.start + 1, moveLeft.end);
			moveRight = moveRight.subChange(moveRight.start + 1, moveRight.end);
		}
		// If the range ends after the alignment and its end edge doesn't hold, drop the last element
		if ( endsAfter(range, alignByTokens) &&
			!MoveDetection.isMoved(moveLeft, moveRight, false, moveScore, comparer, cancelCheck) ) {
			if ( moveLeft.start >= moveLeft.end - 1 ||
				moveRight.start >= moveRight.end - 1 ) {
				return null;
			}
			moveLeft = moveLeft.subChange(moveLeft.start, moveLeft.end - 1);
			moveRight = moveRight.subChange(moveRight.start, moveRight.end - 1);
		}
		if ( moveLeft == byMove.left && moveRight == byMove.right ) {
			return byMove;
		} else {
			return alignRange(moveLeft, moveRight, cancelCheck);
		}
	}

	@Nullable
	private MatchedPair alignRange(@NotNull final Change block1, @NotNull final Change block2,
		@NotNull final Monitor2 cancelCheck) throws CancelledException {
		if ( !canAlign(block1, block2) ) {
			return null;
		}

		final SimilarityResult sim = comparer.evaluatePair(block1, block2, cancelCheck);
		if ( !sim.isSimilar() ) {
			return null;
		}

		return new MatchedPair(block1, block2, sim);
	}

	private boolean canAlign(@NotNull final Change block1, @NotNull final Change block2) {
		return block1.tokens().meets(thresholds) && block2.tokens().meets(thresholds);
	}

	private static boolean startsBefore(@NotNull final RangePair edgeRange,
		@NotNull final LocalAlignment alignByTokens) {
		return (edgeRange.left.start() < alignByTokens.leftRange().start() ||
			edgeRange.right.start() < alignByTokens.rightRange().start());
	}

	private static boolean endsAfter(@NotNull final RangePair edgeRange, @NotNull final LocalAlignment alignByTokens) {
		return (edgeRange.left.end() > alignByTokens.leftRange().end() ||
			edgeRange.right.end() > alignByTokens.rightRange().end());
	}

	/**
	 * Finds all boundary candidates before the longest token alignment for a block pair.
	 */
	@NotNull
	private static Set<IndexPair> collectStartCandidates(@NotNull final Change left,
		@NotNull final Change right, @NotNull final SidePairSequence pair, @NotNull final IndexPair minPoint,
		@NotNull final DiffAligner moveEdges, @NotNull final CancelCheck costModel,
		@NotNull final MatchBudget budget, @NotNull final Monitor2 cancelCheck) throws CancelledException {
		final Set<IndexPair> moveEdgePoints = new LinkedHashSet<>();

		// If both sides contain the point, it is the only candidate
		if ( left.containsIndex(minPoint.first()) && right.containsIndex(minPoint.second()) ) {
			moveEdgePoints.add(minPoint);
			return moveEdgePoints;
		}

		// Otherwise search from the nearest block boundary before the point on each side.
		final int nearestLeftBlock = left.nearestBefore(minPoint.first());
		addStartCandidate(moveEdgePoints, pair, minPoint, new IndexPair(nearestLeftBlock, 0),
			(l, r) -> l == nearestLeftBlock && right.containsIndex(r), moveEdges, costModel, budget,
			cancelCheck);

		final int nearestRightBlock = right.nearestBefore(minPoint.second());
		addStartCandidate(moveEdgePoints, pair, minPoint, new IndexPair(0, nearestRightBlock),
			(l, r) -> left.containsIndex(l) && r == nearestRightBlock, moveEdges, costModel, budget,
			cancelCheck);

		return moveEdgePoints;
	}

	/**
	 * Finds all boundary candidates after the longest token alignment for a block pair.
	 */
	@NotNull
	private static Set<IndexPair> collectEndCandidates(@NotNull final Change left,
		@NotNull final Change right, @NotNull final SidePairSequence pair, @NotNull final IndexPair maxPoint,
		@NotNull final DiffAligner moveEdges, @NotNull final CancelCheck costModel,
		@NotNull final MatchBudget budget, @NotNull final Monitor2 cancelCheck) throws CancelledException {
		final Set<IndexPair> moveEdgePoints = new LinkedHashSet<>();

		// If both sides contain the point, it is the only candidate
		if ( left.containsIndex(maxPoint.first()) && right.containsIndex(maxPoint.second()) ) {
			moveEdgePoints.add(maxPoint);
			return moveEdgePoints;
		}

		// Otherwise search from the nearest block boundary after the point on each side.
		final int nearestLeftBlock = left.nearestAfter(maxPoint.first());
		addEndCandidate(moveEdgePoints, pair, maxPoint, new IndexPair(nearestLeftBlock, pair.getLength2()),
			(l, r) -> l == nearestLeftBlock && right.containsIndex(r), moveEdges, costModel, budget,
			cancelCheck);

		final int nearestRightBlock = right.nearestAfter(maxPoint.second());
		addEndCandidate(moveEdgePoints, pair, maxPoint, new IndexPair(pair.getLength1(), nearestRightBlock),
			(l, r) -> left.containsIndex(l) && r == nearestRightBlock, moveEdges, costModel, budget,
			cancelCheck);

		return moveEdgePoints;
	}

	private static void addStartCandidate(@NotNull final Set<IndexPair> moveEdgePoints,
		@NotNull final SidePairSequence pair, @NotNull final IndexPair minPoint, @NotNull final IndexPair filterPoint,
		@NotNull final EndpointPredicate filter, @NotNull final DiffAligner moveEdges,
		@NotNull final CancelCheck costModel, @NotNull final MatchBudget budget,
		@NotNull final Monitor2 cancelCheck) throws CancelledException {
		final long edgeCost = pairCost(minPoint.first() - filterPoint.first(),
			minPoint.second() - filterPoint.second());
		if ( !budget.canSpend(edgeCost) ) {
			return;
		}

		try {
			final AlignmentEndpoint startEdge = moveEdges.computeForward(pair, minPoint, filterPoint, filter, costModel);
			if ( startEdge != null ) {
				moveEdgePoints.add(new IndexPair(startEdge.first(), startEdge.second()));
			}
		} catch (final CancelledException ignored) {
			cancelCheck.checkCancelled(0);
		}
	}

	private static void addEndCandidate(@NotNull final Set<IndexPair> moveEdgePoints,
		@NotNull final SidePairSequence pair, @NotNull final IndexPair maxPoint, @NotNull final IndexPair filterPoint,
		@NotNull final EndpointPredicate filter, @NotNull final DiffAligner moveEdges,
		@NotNull final CancelCheck costModel, @NotNull final MatchBudget budget,
		@NotNull final Monitor2 cancelCheck) throws CancelledException {
		final long edgeCost = pairCost(filterPoint.first() - maxPoint.first(),
			filterPoint.second() - maxPoint.second());
		if ( !budget.canSpend(edgeCost) ) {
			return;
		}

		try {
			final AlignmentEndpoint endEdge = moveEdges.computeBackward(pair, maxPoint, filterPoint, filter, costModel);
			if ( endEdge != null ) {
				moveEdgePoints.add(new IndexPair(endEdge.first(), endEdge.second()));
			}
		} catch (final CancelledException ignored) {
			cancelCheck.checkCancelled(0);
		}
	}

	/**
	 * Checks whether the block pair is big enough to provide matches.
	 */
	private static boolean isBigEnough(@NotNull final LocalAlignment alignByTokens) {
		final int leftLines = alignByTokens.leftRange().end() - alignByTokens.leftRange().start();
		final int rightLines = alignByTokens.rightRange().end() - alignByTokens.rightRange().start();
		if ( Math.min(leftLines, rightLines) < 6 ) {
			return false;
		}

		return alignByTokens.length() >= 18;
	}

	/**
	 * Compares two move matches to determine if the new one qualifies as a better value than the old one.
	 *
	 * @param candidate the new move.
	 * @param current   the current best match.
	 * @return {@code true} if the candidate should receive priority over the previous best lead item.
	 */
	private static boolean isBetter(@NotNull final MovedBlockMatch candidate, @Nullable final MovedBlockMatch current) {
		if ( current == null ) {
			return true;
		}

		// the move with the longer token alignment is the better one
		if ( candidate.index != current.index ) {
			return candidate.index > current.index;
		}

		return isLongerThan(candidate, current);
	}

	/**
	 * Compares two move matches to decide which one is longer.
	 *
	 * @param candidate the new move.
	 * @param current   the best match so far.
	 * @return <code>true</code> if the candidate is longer, <code>false</code> otherwise.
	 */
	private static boolean isLongerThan(@NotNull final MovedBlockMatch candidate,
		@Nullable final MovedBlockMatch current) {
		if ( current == null ) {
			return true;
		}

		return candidate.getWeight() > current.getWeight();
	}

	private static long pairCost(final int leftLength, final int rightLength) {
		return (leftLength + 1L) * (rightLength + 1);
	}

	@NotNull
	private static CancelCheck createCostModel(@NotNull final Monitor2 cancelCheck) {
		return new MonitorCancelCheck(cancelCheck);
	}

	// endregion Impl

}
