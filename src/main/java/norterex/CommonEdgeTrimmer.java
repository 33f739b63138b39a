/*
 * Narrows change ranges by dropping equal lines at their start and end when any
 * whitespace-ignoring option is on; otherwise the input list is returned as is. Ranges found in
 * fineRanges pass through unchanged, ranges that become empty on both sides are dropped, and an
 * untouched range keeps its original object.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Removes identical boundary lines when the requested comparison mode ignores whitespace.
 */
final class CommonEdgeTrimmer {
	private final DocumentSide leftText;
	private final DocumentSide rightText;
	private final ComparisonSettings plainComparator;
	private final ComparisonSettings strictComparator;
	private final boolean compareTokens;
	private final boolean ignoreIndent;
	private final boolean enabled;

	CommonEdgeTrimmer(DocumentSide leftText, DocumentSide rightText, CompareOptions options) {
		this.leftText = leftText;
		this.rightText = rightText;
		this.compareTokens = options.isInnerWhitespaceIgnored();
		this.ignoreIndent = options.isWhitespaceIgnored();
		this.enabled = options.isAnyIgnored();
		this.plainComparator = options.getWhitespaceOptions();
		this.strictComparator = options.getNoWhitespaceOptions();
	}

	List<ChangeRange> trimCommonEdges(List<ChangeRange> result, Set<ChangeRange> fineRanges, Monitor2 cancellation) throws CancelledException {
		if (!this.enabled) {
			return result;
		}

		List<ChangeRange> finalResult = new ArrayList<>();
		for (ChangeRange range : result) {
			if (fineRanges.contains(range)) {
				finalResult.add(range);
				continue;
			}

			int l0 = range.leftStart();
			int l1 = range.leftEnd();
			int r0 = range.rightStart();
			int r1 = range.rightEnd();

			// Ends are inclusive, and the front and back loops stop as soon as either side runs
			// out. Example: left 10..12 against right 20..21, with 10=20 and 12=21, ends as left
			// 11..11 and right 21..20, an empty right side that is still kept.
			for (; l0 <= l1 && r0 <= r1; l0++, r0++) {
				cancellation.checkCancelled(0);
				if (!linesEqual(l0, r0)) {
					break;
				}
			}

			for (; l0 <= l1 && r0 <= r1; l1--, r1--) {
				cancellation.checkCancelled(0);
				if (!linesEqual(l1, r1)) {
					break;
				}
			}

			if (l0 > l1 && r0 > r1) {
				continue;
			}

			ChangeRange myRange = l0 == range.leftStart() && l1 == range.leftEnd()
				&& r0 == range.rightStart() && r1 == range.rightEnd()
				? range
				: new MergedRange(l0, l1, r0, r1);
			finalResult.add(myRange);
		}
		return finalResult;
	}

	private boolean linesEqual(int line0, int line1) {
		String leftLine = this.leftText.lines.get(line0);
		String rightLine = this.rightText.lines.get(line1);

		// Strict comparison comes first; the looser rules below apply only on a mismatch.
		if (this.strictComparator.equal(leftLine, rightLine)) {
			return true;
		}

		// Token mode needs the same number of spans on both lines and each span pair equal.
		if (this.compareTokens) {
			List<TokenSpan> ranges0 = this.leftText.spans(line0);
			List<TokenSpan> ranges1 = this.rightText.spans(line1);
			if (ranges0.size() != ranges1.size()) {
				return false;
			}

			for (int i = 0; i < ranges0.size(); i++) {
				TokenSpan range0 = ranges0.get(i);
				TokenSpan range1 = ranges1.get(i);
				if (!this.strictComparator.equalTokens(leftLine, range0.start(), range0.end(), rightLine, range1.start(), range1.end())) {
					return false;
				}
			}
			return true;
		} else {
			if (this.ignoreIndent) {
				// Strips only the text before the line terminator, so differing indentation or
				// trailing blanks match while the line ending itself is still compared.
				int len0 = LineEndingUtil.getLengthWithoutNewlines(leftLine);
				int len1 = LineEndingUtil.getLengthWithoutNewlines(rightLine);
				leftLine = leftLine.substring(0, len0).strip() + leftLine.substring(len0);
				rightLine = rightLine.substring(0, len1).strip() + rightLine.substring(len1);
			}
			return this.plainComparator.equal(leftLine, rightLine);
		}
	}
}
