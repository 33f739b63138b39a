/*
 * Turns a token alignment into per-line segment info and a list of matched line-pair chunks with
 * their summed token weights. fromAlignment builds normalized, weighted segments for both sides.
 * It then walks the unchanged token stretches between the alignment's changed chunks, including
 * the tail after the last one, and matchSpans pairs their tokens one by one. The resulting lists
 * are read back through the count and index accessors.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reduces token-level matches to line chunks.
 */
final class DiffSegmentMap {
	private final List<SegmentInfo> leftSegments;
	private final List<SegmentInfo> rightSegments;
	private final List<ChunkSummary> matchedChunks;

	static DiffSegmentMap fromAlignment(@NotNull MatchContext2 context, @NotNull ComparisonSettings config, @NotNull Monitor2 cancellation) throws CancelledException {
		AlignmentResult alignment = context.getAlignment();
		List<SegmentInfo> leftSegments = buildSegments(context, true, config);
		List<SegmentInfo> rightSegments = buildSegments(context, false, config);

		List<ChunkCostAccumulator> builders = new ArrayList<>();

		int left0 = 0;
		int right0 = 0;
		for (DiffChunk chunk : alignment.getChunks()) {
			matchSpans(left0, chunk.leftStart(), right0, chunk.rightStart(), context, config, builders, cancellation);
			// Chunk ends are inclusive, so the next unchanged stretch begins one past them.
			left0 = chunk.leftEnd() + 1;
			right0 = chunk.rightEnd() + 1;
		}

		matchSpans(left0, context.getTokenCount(true), right0, context.getTokenCount(false), context, config, builders, cancellation);

		// Each accumulator becomes a ChunkSummary, in insertion order.
		return new DiffSegmentMap(leftSegments, rightSegments, builders.stream().map(ChunkCostAccumulator::toChunk).toList());
	}

	private DiffSegmentMap(List<SegmentInfo> leftSegments, List<SegmentInfo> rightSegments, List<ChunkSummary> matchedChunks) {
		this.leftSegments = leftSegments;
		this.rightSegments = rightSegments;
		this.matchedChunks = matchedChunks;
	}

	int leftCount() {
		return this.leftSegments.size();
	}

	int rightCount() {
		return this.rightSegments.size();
	}

	List<ChunkSummary> chunks() {
		return this.matchedChunks;
	}

	SegmentInfo leftSegment(int i) {
		return this.leftSegments.get(i);
	}

	SegmentInfo rightSegment(int i) {
		return this.rightSegments.get(i);
	}

	private static List<SegmentInfo> buildSegments(MatchContext2 context, boolean toLeft, ComparisonSettings config) {
		ItemList lines = (toLeft ? context.getSequence().left() : context.getSequence().right()).lines;
		List<SegmentInfo> myInfos = new ArrayList<>(lines.size());
		for (int i = 0; i < lines.size(); i++) {
			myInfos.add(new SegmentInfo(config.normalize(lines.get(i)), context.getWeightSum(toLeft, i)));
		}
		// The copy is unmodifiable, so callers cannot alter the segments later.
		return List.copyOf(myInfos);
	}

	private static void matchSpans(
		int leftMinIndex0,
		int leftMinIndex1,
		int rightMinIndex0,
		int rightMinIndex1,
		MatchContext2 context,
		ComparisonSettings config,
		List<ChunkCostAccumulator> chunks,
		Monitor2 cancellation
	) throws CancelledException {
		CharSequencePair charSequencePair = context.getAlignment().getPair();
		IndexedText left = charSequencePair.getLeft();
		IndexedText right = charSequencePair.getRight();

		while (true) {
			cancellation.checkCancelled(0);
			// Skipped tokens take no part in pairing and are stepped over on each side
			// independently.
			while (leftMinIndex0 < leftMinIndex1 && context.isSkipped(true, leftMinIndex0)) {
				leftMinIndex0++;
			}
			while (rightMinIndex0 < rightMinIndex1 && context.isSkipped(false, rightMinIndex0)) {
				rightMinIndex0++;
			}

			// Both stretches must hold the same number of non-skipped tokens, so once either side
			// is exhausted the other must be too.
			if (leftMinIndex0 == leftMinIndex1 || rightMinIndex0 == rightMinIndex1) {
				Check.that(leftMinIndex0 == leftMinIndex1 && rightMinIndex0 == rightMinIndex1);
				break;
			}

			// Paired tokens must be equal either by hash or under the comparison settings.
			Check.that(charSequencePair.leftHash(leftMinIndex0) == charSequencePair.rightHash(rightMinIndex0)
				|| config.equalTokens(
					left.text(),
					left.start(leftMinIndex0),
					left.end(leftMinIndex0),
					right.text(),
					right.start(rightMinIndex0),
					right.end(rightMinIndex0)));

			int leftLineIndex = context.getLineIndex(true, leftMinIndex0);
			int rightLineIndex = context.getLineIndex(false, rightMinIndex0);
			int leftWeight = context.getWeight(true, leftMinIndex0);
			int rightWeight = context.getWeight(false, rightMinIndex0);
			// Pairs where both tokens weigh zero add nothing. Consecutive pairs on the same line
			// pair extend the last accumulator, while returning to an earlier line pair after a
			// different one starts a new accumulator.
			if (leftWeight > 0 || rightWeight > 0) {
				if (chunks.isEmpty() || chunks.getLast().leftStart != leftLineIndex || chunks.getLast().rightStart != rightLineIndex) {
					chunks.add(new ChunkCostAccumulator(leftLineIndex, rightLineIndex));
				}
				chunks.getLast().addCost(leftWeight, rightWeight);
			}

			leftMinIndex0++;
			rightMinIndex0++;
		}
	}
}
