/*
 * Scores steps between alignment anchors over a DiffSegmentMap. The constructor precomputes
 * per-side prefix sums of capped segment weights and chunk costs, plus each anchor's run of
 * equal-keyed segment pairs. diagonalPenalty uses those runs, and moveCost and gapCost build on
 * it. Anchor indices refer to the list given at construction.
 */
package norterex;

import java.util.List;

/**
 * Anchor scoring used by alignment search.
 */
final class AlignmentCostModel {
	private static final double MOVE_COST_FACTOR = 0.5;
	private static final double MOVED_COST_FACTOR = 0.3;
	private static final double ANCHOR_MOVE_PENALTY = 1.5;

	private final List<Anchor> anchors;
	private final PrefixSums[] leftPrefix;
	private final PrefixSums[] rightPrefix;
	private final int[] runLengths;

	AlignmentCostModel(DiffSegmentMap segmentMap, List<Anchor> anchors) {
		this.anchors = anchors;
		this.leftPrefix = buildPrefixSums(segmentMap, true);
		this.rightPrefix = buildPrefixSums(segmentMap, false);

		this.runLengths = new int[anchors.size()];
		for (int i = 0; i < anchors.size(); i++) {
			Anchor info = anchors.get(i);
			int myRunLength = 0;
			// Counts equal-keyed pairs from the anchor until a mismatch or the end of either side;
			// if pairs (2,3) and (3,4) match but (4,5) does not, the run is 2.
			while (info.leftIndex() + myRunLength < segmentMap.leftCount()
				&& info.rightIndex() + myRunLength < segmentMap.rightCount()
				&& segmentMap.leftSegment(info.leftIndex() + myRunLength).sameKey(segmentMap.rightSegment(info.rightIndex() + myRunLength))) {
				myRunLength++;
			}
			this.runLengths[i] = myRunLength;
		}
	}

	private double gapCost(int prev, int anchor) {
		Anchor prevInfo = this.anchors.get(prev);
		Anchor anchorInfo = this.anchors.get(anchor);
		double gapScore =
			this.leftPrefix[anchorInfo.leftIndex()].weight() - this.leftPrefix[prevInfo.leftIndex()].weight() +
			this.rightPrefix[anchorInfo.rightIndex()].weight() - this.rightPrefix[prevInfo.rightIndex()].weight();
		if (diagonalPenalty(prev, anchor) == 0) {
			return gapScore - gapScore / MOVE_COST_FACTOR - MOVED_COST_FACTOR * gapScore;
		}

		double minContent = Math.min(
			this.leftPrefix[anchorInfo.leftIndex()].cost(),
			this.rightPrefix[anchorInfo.rightIndex()].cost());
		double maxContent = Math.max(
			this.leftPrefix[prevInfo.leftIndex()].cost(),
			this.rightPrefix[prevInfo.rightIndex()].cost());
		double contentGain = minContent - maxContent;
		return ANCHOR_MOVE_PENALTY + Math.min(0.0, gapScore - Math.max(0.0, contentGain) / MOVE_COST_FACTOR);
	}

	final int diagonalPenalty(int prev, int anchor) {
		Anchor prevInfo = this.anchors.get(prev);
		Anchor anchorInfo = this.anchors.get(anchor);

		// Zero only when both sides take the same step and that step stays within the previous
		// anchor's run: with run 2 from (2,3), anchor (4,5) gives 0 and (5,6) gives 1.
		return anchorInfo.leftIndex() - prevInfo.leftIndex() == anchorInfo.rightIndex() - prevInfo.rightIndex()
			&& anchorInfo.leftIndex() - prevInfo.leftIndex() <= this.runLengths[prev]
			? 0 : 1;
	}

	final int moveCost(int prev, int anchor) {
		if (diagonalPenalty(prev, anchor) == 0) {
			return 0;
		}

		Anchor prevInfo = this.anchors.get(prev);
		Anchor anchorInfo = this.anchors.get(anchor);
		// Otherwise the cost is the distance moved on both sides together, so (2,3) to (5,9) gives
		// 3 + 6 = 9.
		return (anchorInfo.leftIndex() - prevInfo.leftIndex()) + (anchorInfo.rightIndex() - prevInfo.rightIndex());
	}

	private static PrefixSums[] buildPrefixSums(DiffSegmentMap segmentMap, boolean toLeft) {
		int n = toLeft ? segmentMap.leftCount() : segmentMap.rightCount();
		PrefixSums[] result = new PrefixSums[n + 1];
		double myContentWeight = 0.0;
		double myContentCost = 0.0;
		int pos = 0;
		for (int i = 0; i <= n; i++) {
			while (pos < segmentMap.chunks().size()) {
				int start = toLeft ? segmentMap.chunks().get(pos).leftStart() : segmentMap.chunks().get(pos).rightStart();
				if (start >= i) {
					break;
				}
				ChunkSummary chunk = segmentMap.chunks().get(pos++);
				myContentCost += weightedShare(segmentMap.leftSegment(chunk.leftStart()).weight(), chunk.leftCost());
				myContentCost += weightedShare(segmentMap.rightSegment(chunk.rightStart()).weight(), chunk.rightCost());
			}
			// Entry i holds the weight of the segments before i, each capped at 3, and the cost of
			// the chunks that start below i on this side; n + 1 entries cover the end position.
			// Both sides' chunk shares are added whichever side is being built.
			result[i] = new PrefixSums(myContentWeight, myContentCost);
			if (i < n) {
				myContentWeight += Math.min(3.0, toLeft ? segmentMap.leftSegment(i).weight() : segmentMap.rightSegment(i).weight());
			}
		}
		return result;
	}

	private static double weightedShare(long weight, long cost) {
		if (weight == 0) {
			return 0.0;
		}

		// Caps the weight at 3 and scales the cost to match: weight 6 with cost 4 gives 3 * 4 / 6
		// = 2, and zero weight yields 0 to avoid dividing by zero.
		return Math.min(3, weight) * ((double) cost) / weight;
	}
}
