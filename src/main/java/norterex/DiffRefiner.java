/*
 * Refines line-level change ranges into finer results and packs them into a FileContents2. refine
 * chooses one of two paths. The simple path aligns each range on its own. The block path groups
 * nearby ranges, diffs each group's sliced text, lets refineNode partition the group into blocks
 * and align them, then passes each aligned piece to appendResults. Both paths share appendResults,
 * which fills the list of line ranges and the list of Mismatch changes that end up in the result.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DiffRefiner {
	/**
	 * Property descriptor read in refineNode to cap how many cuts block partitioning may consider.
	 */
	private static final PropDescBase maxPartitionCutsProp = new MaxPartitionCutsProp();

	@NotNull
	public static FileContents2 refine(@NotNull DocumentSide side, @NotNull DocumentSide rightSide,
					  @NotNull List changeRanges, @NotNull Set ignoredRanges,
					  @NotNull CompareOptions compareOptions, boolean secondLevel,
					  boolean refineBlocks, @NotNull Monitor2 monitor)
			throws CancelledException {
		AlignmentStrategy comparator = compareOptions.createComparator(secondLevel);
		// With refineBlocks, common leading and trailing lines are first trimmed off each range.
		List list = refineBlocks
				? new CommonEdgeTrimmer(side, rightSide, compareOptions).trimCommonEdges(changeRanges, ignoredRanges, monitor)
				: changeRanges;
		HunkTrimmer lineDataTrimmer = new HunkTrimmer(compareOptions);

		FileContents2 simpleDiffHunkData;
		// The block path needs block refinement switched on in the options and a comparator that
		// is an AbstractDiffAlgorithm; otherwise each range is refined alone.
		if (!compareOptions.getBlockBuildOptions().getRefineBlocks() || !(comparator instanceof AbstractDiffAlgorithm diffAlgorithm)) {
			simpleDiffHunkData = refineSimple(side, rightSide, list, ignoredRanges, comparator, lineDataTrimmer, refineBlocks, monitor);
			return simpleDiffHunkData;
		}

		ComparisonSettings whitespaceOptions = compareOptions.getWhitespaceOptions();
		ArrayList changeList = new ArrayList();
		List lineGroupList = new ArrayList();

		// Without refineBlocks every range becomes its own group, so no merging happens.
		List dup = refineBlocks
				? new ChangeGrouper(side.lines, rightSide.lines, ignoredRanges).group(list)
				: list.stream().map(range -> new LineGroup((ChangeRange) range, List.of(range))).toList();

		for (Iterator iterator = dup.iterator(); iterator.hasNext();) {
			LineGroup lineGroup = (LineGroup) iterator.next();
			ChangeRange dupChange = lineGroup.getRange();
			// A lone ignored range, or a range with no lines on one side, is kept as it is with no
			// refinement.
			if (lineGroup.getRanges().size() == 1 && ignoredRanges.contains(lineGroup.getRanges().getFirst())) {
				lineGroupList.add(dupChange);
				continue;
			}

			if (!isNonEmpty(dupChange)) {
				lineGroupList.add(dupChange);
				continue;
			}

			// Range ends are inclusive, so each slice runs to the end plus one.
			DocumentSide leftSide = side.slice(dupChange.leftStart(), dupChange.leftEnd() + 1);
			DocumentSide rightChangeSide = rightSide.slice(dupChange.rightStart(), dupChange.rightEnd() + 1);
			SubRangeContext lineDataMapping1 = new SubRangeContext(dupChange, leftSide, rightChangeSide);
			AlignmentResult diffResult = diffAlgorithm.compareDocuments(leftSide, rightChangeSide, monitor);
			List resultList = refineNode(lineDataMapping1, lineGroup.getRanges(), diffResult, whitespaceOptions, lineDataTrimmer, diffAlgorithm, refineBlocks, monitor);
			appendResults(resultList, lineDataMapping1, refineBlocks, comparator, lineGroupList, changeList);
		}

		ChangeList2 diffHunks = new ChangeList2(changeList);
		return new FileContents2(side, rightSide, lineGroupList, diffHunks, comparator);
	}

	/**
	 * When diffResult is null, the given ranges are used unpartitioned and no match context is
	 * built. A group with exactly one line on each side skips partitioning and is aligned directly
	 * as a single piece. Otherwise the diff is trimmed and turned into a match context and a
	 * segment map, and Aligner.findBlocks looks for cut points. If it finds any, the group is
	 * split at them before DiffBlockAligner aligns each nested range.
	 */
	static List refineNode(@NotNull SubRangeContext lineDataMapping,
						   List changeRanges, @Nullable AlignmentResult diffResult,
						   ComparisonSettings whitespaceOptions,
						   HunkTrimmer lineDataTrimmer, AbstractDiffAlgorithm diffAlgorithm,
						   boolean refineBlocks, Monitor2 monitor)
			throws CancelledException {
		LineGroup group = new LineGroup(lineDataMapping.getRange(), changeRanges);
		List nestedChangeRanges = group.getRanges();
		ChangeRange change = group.getRange();

		MatchContext2 lineDataMapping1 = null;
		if (diffResult != null) {
			if (lineDataMapping.getLeft().getLineCount() == 1 && lineDataMapping.getRight().getLineCount() == 1) {
				return List.of(new AlignedRange(change, alignSegment(lineDataMapping, diffAlgorithm, lineDataTrimmer, monitor)));
			}

			diffResult = lineDataTrimmer.trim(diffResult, monitor);
			lineDataMapping1 = MatchContext2.create(lineDataMapping, diffResult, monitor);
			DiffSegmentMap lineDataFragments = DiffSegmentMap.fromAlignment(lineDataMapping1, whitespaceOptions, monitor);

			BlockList blocks = Aligner.findBlocks(lineDataFragments, maxPartitionCutsProp.getInt(), monitor);
			if (blocks != null) {
				nestedChangeRanges = group.partition(blocks.getCuts(), refineBlocks);
			}
		}

		DiffBlockAligner shifterLines = new DiffBlockAligner(diffAlgorithm, lineDataTrimmer, monitor);

		return shifterLines.mapMatchedRanges(lineDataMapping, nestedChangeRanges, lineDataMapping1, whitespaceOptions, refineBlocks);
	}

	private static FileContents2 refineSimple(DocumentSide side, DocumentSide rightSide,
									  List changeRanges, Set ignoredRanges,
									  AlignmentStrategy comparator, HunkTrimmer lineDataTrimmer,
									  boolean refineBlocks, Monitor2 monitor)
			throws CancelledException {
		ArrayList diffChangeList = new ArrayList();
		List diffList = new ArrayList();

		for (Iterator iterator = changeRanges.iterator(); iterator.hasNext();) {
			ChangeRange changeRange = (ChangeRange) iterator.next();
			// Ignored ranges and one-sided ranges go straight to the output list without a
			// Mismatch.
			if (ignoredRanges.contains(changeRange) || !isNonEmpty(changeRange)) {
				diffList.add(changeRange);
			} else {
				DocumentSide leftSide = side.slice(changeRange.leftStart(), changeRange.leftEnd() + 1);
				DocumentSide rightChangeSide = rightSide.slice(changeRange.rightStart(), changeRange.rightEnd() + 1);
				SubRangeContext lineDataMapping1 = new SubRangeContext(changeRange, leftSide, rightChangeSide);
				appendResults(List.of(new AlignedRange(changeRange, alignSegment(lineDataMapping1, comparator, lineDataTrimmer, monitor))), lineDataMapping1, refineBlocks, comparator, diffList, diffChangeList);
			}
		}

		ChangeList2 diffHunks = new ChangeList2(diffChangeList);
		return new FileContents2(side, rightSide, diffList, diffHunks, comparator);
	}

	/**
	 * An algorithm comparator diffs the two slices, trims the diff and builds the result from it,
	 * yielding null when the comparison gives no diff; any other strategy compares the slices
	 * directly.
	 */
	@Nullable
	private static DiffResult2 alignSegment(SubRangeContext lineDataMapping,
											  AlignmentStrategy comparator, HunkTrimmer lineDataTrimmer,
											  Monitor2 monitor)
			throws CancelledException {
		if (comparator instanceof AbstractDiffAlgorithm diffAlgorithm) {
			AlignmentResult diffResult = diffAlgorithm.compareDocuments(lineDataMapping.getLeft(), lineDataMapping.getRight(), monitor);
			return diffResult != null
					? diffAlgorithm.buildResult(lineDataTrimmer.trim(diffResult, monitor))
					: null;
		} else {
			return comparator.compare(lineDataMapping.getLeft(), lineDataMapping.getRight(), monitor);
		}
	}

	/**
	 * True only when both sides hold at least one line; a pure insertion with leftStart 5 and
	 * leftEnd 4 gives false.
	 */
	private static boolean isNonEmpty(ChangeRange change) {
		return change.leftStart() <= change.leftEnd() && change.rightStart() <= change.rightEnd();
	}

	/**
	 * A null result keeps the range with no Mismatch. When blocks are not refined, or the
	 * comparator is not a LineAlignmentStrategy, the range and a Mismatch anchored at its start
	 * lines are added only if the result has changes, so unchanged pieces are dropped. Otherwise
	 * DiffBuilder builds the output from the range's own sub-context.
	 */
	private static void appendResults(List items, SubRangeContext lineDataMapping,
									  boolean refineBlocks, AlignmentStrategy comparator,
									  List diffList, List diffChangeList) {
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			AlignedRange item = (AlignedRange) iterator.next();
			ChangeRange changeRange = item.getRange();
			DiffResult2 result = item.getResult();

			if (result == null) {
				diffList.add(changeRange);
			} else if (!refineBlocks || !(comparator instanceof LineAlignmentStrategy)) {
				if (!DiffResult2.hasNoChanges(result)) {
					diffList.add(changeRange);
					diffChangeList.add(new Mismatch(changeRange.leftStart(), changeRange.rightStart(), result));
				}
			} else {
				SubRangeContext lineDataMapping1 = lineDataMapping.forRange(changeRange);
				DiffBuilder.buildDiff(changeRange, result, lineDataMapping1.getLeft(), lineDataMapping1.getRight(), diffList, diffChangeList);
			}
		}
	}

}
