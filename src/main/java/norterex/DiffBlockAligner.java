/*
 * Refines each changed range into sub-ranges and attaches an inner token match to each one when
 * that match passes a cost check. mapMatchedRanges aligns a whole range and asks subdivideRange
 * for line-level sub-ranges. It aligns every sub-range that differs from the original, trims the
 * alignment through the HunkTrimmer, and keeps it only if isAcceptableMatch accepts it; that check
 * weighs matched against unmatched token weights per side using measureSide. Ranges with an empty
 * side, or whose alignment is null, are passed through with no match. A supplied match context
 * must belong to the same sequence object as the range.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits changed ranges into finer sub-ranges and computes the inner matches for them.
 */
final class DiffBlockAligner {
	private final AbstractDiffAlgorithm matchFinder;
	private final HunkTrimmer rangeTransformer;
	private final Monitor2 cancellation;

	DiffBlockAligner(AbstractDiffAlgorithm matchFinder, HunkTrimmer rangeTransformer, Monitor2 cancellation) {
		this.matchFinder = matchFinder;
		this.rangeTransformer = rangeTransformer;
		this.cancellation = cancellation;
	}

	@NotNull
	List<AlignedRange> mapMatchedRanges(
		SubRangeContext range,
		List<ChangeRange> ranges,
		@Nullable MatchContext2 matchContext,
		ComparisonSettings comparisonFactory,
		boolean innerRanges
	) throws CancelledException {
		Check.that(matchContext == null || matchContext.getSequence() == range);

		List<AlignedRange> result = new ArrayList<>();
		for (ChangeRange rangeIter : ranges) {
			if (rangeIter.leftStart() > rangeIter.leftEnd() || rangeIter.rightStart() > rangeIter.rightEnd()) {
				result.add(new AlignedRange(rangeIter, null));
				continue;
			}

			SubRangeContext subRangeContext = range.narrow(rangeIter);
			AlignmentResult subAlignment = this.matchFinder.compareDocuments(
				subRangeContext.left(), subRangeContext.right(), this.cancellation);
			if (subAlignment == null) {
				result.add(new AlignedRange(rangeIter, null));
				continue;
			}

			List<ChangeRange> refinedRanges = subdivideRange(subRangeContext, comparisonFactory, innerRanges);
			for (ChangeRange chunk : refinedRanges) {
				SubRangeContext chunkContext = range.narrow(chunk);
				// A sub-range identical to the original reuses the alignment already computed, and
				// a sub-range with an empty side gets no alignment.
				AlignmentResult aligned =
					chunk == rangeIter ? subAlignment
					: (chunkContext.left().lineCount() > 0 && chunkContext.right().lineCount() > 0
						? this.matchFinder.compareDocuments(chunkContext.left(), chunkContext.right(), this.cancellation)
						: null);

				DiffResult2 match = null;
				if (aligned != null) {
					AlignmentResult trimmed = this.rangeTransformer.trim(aligned, this.cancellation);
					// Without a caller-supplied context, one is built per chunk from its untrimmed
					// alignment.
					MatchContext2 contextForMatch = matchContext != null ? matchContext : MatchContext2.create(chunkContext, aligned, this.cancellation);
					if (isAcceptableMatch(contextForMatch, chunk, trimmed)) {
						match = this.matchFinder.buildResult(trimmed);
					}
				}

				result.add(new AlignedRange(chunk, match));
			}
		}
		return result;
	}

	private List<ChangeRange> subdivideRange(SubRangeContext range, ComparisonSettings comparisonFactory, boolean innerRanges) throws CancelledException {
		ChangeRange parentRange = range.getChange();
		// Ranges with an empty side, or with one line on each side, are not split.
		if (range.left().lineCount() == 0 || range.right().lineCount() == 0) {
			return List.of(parentRange);
		}

		if (range.left().lineCount() == 1 && range.right().lineCount() == 1) {
			return List.of(parentRange);
		}

		DiffRunner runner = new DiffRunner(
			new TextComparisonFactory(range.left().lines, range.right().lines),
			comparisonFactory,
			this.cancellation,
			true);
		List<ChangeRange> subhunks = runner.run();
		// If every left line outside the sub-hunks is blank, splitting adds nothing and the parent
		// range is kept.
		if (!hasNonBlankText(range, subhunks)) {
			return List.of(parentRange);
		}

		List<ChangeRange> result = new ArrayList<>();
		for (int i = 0; i < subhunks.size(); i++) {
			ChangeRange subhunk = subhunks.get(i);
			// Sub-hunk offsets are relative to the parent. Unless innerRanges is set, the first
			// sub-range is stretched to the parent's start and the last to its end so they cover
			// it fully; parent left 10..20 with first sub-hunk 2..3 gives 10..13, or 12..13 with
			// innerRanges.
			int my_ll0 = parentRange.leftStart() + (!innerRanges && i == 0 ? 0 : subhunk.leftStart());
			int my_rl0 = parentRange.rightStart() + (!innerRanges && i == 0 ? 0 : subhunk.rightStart());
			int my_ll1 = !innerRanges && i == subhunks.size() - 1 ? parentRange.leftEnd() : parentRange.leftStart() + subhunk.leftEnd();
			int my_rl1 = !innerRanges && i == subhunks.size() - 1 ? parentRange.rightEnd() : parentRange.rightStart() + subhunk.rightEnd();

			ChangeRange myRange = my_ll0 == parentRange.leftStart() && my_ll1 == parentRange.leftEnd()
				&& my_rl0 == parentRange.rightStart() && my_rl1 == parentRange.rightEnd()
				? parentRange
				: new MergedRange(my_ll0, my_ll1, my_rl0, my_rl1);
			result.add(myRange);
		}
		return result;
	}

	private boolean isAcceptableMatch(MatchContext2 context, ChangeRange match, AlignmentResult lineMatches) throws CancelledException {
		LineWindow localMatch = LineWindow.of(match, context.getSequence().getChange());
		SideCost left = measureSide(context, lineMatches, true, localMatch);
		SideCost right = measureSide(context, lineMatches, false, localMatch);
		// Small blocks, under 16 weight on both sides, are always accepted. Otherwise a side whose
		// weighted unmatched is below 4 causes rejection, and the rest are accepted when unmatched
		// is at least 25% of the total: totals 30 and 20 with unmatched 10 and 5 give 1500 >=
		// 1250, so the match is accepted.
		if (Math.max(left.total(), right.total()) < 16L) {
			return true;
		}

		if (Math.min(left.weightedUnmatched(), right.weightedUnmatched()) < 4L) {
			return false;
		}
		long unmatched = left.unmatched() + right.unmatched();
		long total = left.total() + right.total();
		return unmatched * 100L >= total * 25L;
	}

	private SideCost measureSide(MatchContext2 context, AlignmentResult lineMatches, boolean toLeft, LineWindow localMatch) throws CancelledException {
		int ll0 = toLeft ? localMatch.leftStart() : localMatch.rightStart();
		int ll1 = toLeft ? localMatch.leftEnd() : localMatch.rightEnd();

		int changed0 = context.getLineStart(toLeft, ll0);
		int changed1 = context.getLineStart(toLeft, ll1);
		IndexedText lineRange = toLeft ? lineMatches.getPair().getLeft() : lineMatches.getPair().getRight();
		// The aligned text for this side must hold exactly the tokens of the window's lines, so
		// chunk offsets can be added to changed0.
		Check.that(lineRange.tokens().size() == changed1 - changed0);

		long contentWeight = 0L;
		long unmatched = 0L;
		long unmatchedWeight = 0L;
		for (int i = changed0; i < changed1; i++) {
			int weight = context.getWeight(toLeft, i);
			contentWeight += weight;
			unmatched += weight;
			// Every token starts as unmatched; the weighted count keeps only tokens of weight 2 or
			// more.
			unmatchedWeight += weight >= 2 ? weight : 0L;
		}

		for (DiffChunk chunk : lineMatches.getChunks()) {
			this.cancellation.checkCancelled(0);
			int i0 = changed0 + (toLeft ? chunk.leftStart() : chunk.rightStart());
			int i1 = changed0 + (toLeft ? chunk.leftEnd() : chunk.rightEnd());
			// Chunk ends are inclusive, so the weight at i1 is subtracted too.
			for (int i = i0; i <= i1; i++) {
				int weight = context.getWeight(toLeft, i);
				unmatched -= weight;
				unmatchedWeight -= weight >= 2 ? weight : 0L;
			}
		}
		return new SideCost(contentWeight, unmatched, unmatchedWeight);
	}

	private static boolean hasNonBlankText(SubRangeContext range, List<ChangeRange> subhunks) {
		int line = 0;
		for (int i = 0; i <= subhunks.size(); i++) {
			int end = i < subhunks.size() ? subhunks.get(i).leftStart() : range.left().lineCount();
			while (line < end) {
				if (!range.left().lines.get(line++).trim().isEmpty()) {
					return true;
				}
			}
			if (i < subhunks.size()) {
				line = subhunks.get(i).leftEnd() + 1;
			}
		}
		return false;
	}
}
