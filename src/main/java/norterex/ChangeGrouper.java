/*
 * Splits a sorted list of change ranges into runs and collapses each run into one merged range, so
 * that nearby edits are refined together. group walks the list once, and canJoin decides from the
 * run's first range and the adjacent pair whether the next range joins. A range found in the
 * ignoredLines2 set is never joined with anything and always forms a one-element group.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ChangeGrouper {
	private final ItemList ignoredLines;
	private final ItemList right;
	private final Set ignoredLines2;

	ChangeGrouper(ItemList ignoredLines, ItemList right, Set ignoredLines2) {
		this.ignoredLines = ignoredLines;
		this.right = right;
		this.ignoredLines2 = ignoredLines2;
	}

	final List group(List changeRanges) {
		List lineGroupList = new ArrayList();

		for (int i = 0; i < changeRanges.size();) {
			int start = i++;
			ChangeRange firstChangeRange = (ChangeRange) changeRanges.get(start);
			if (!ignoredLines2.contains(firstChangeRange)) {

				// The run grows only while the next range is not in the set and canJoin accepts it
				// against the run's first range and the previous range.
				while (i < changeRanges.size() && !ignoredLines2.contains(changeRanges.get(i))
						&& canJoin(firstChangeRange, (ChangeRange) changeRanges.get(i - 1), (ChangeRange) changeRanges.get(i))) {
					i++;
				}
			}

			List dupChanges = changeRanges.subList(start, i);
			ChangeRange mergedChangeRange;
			if (i == start + 1) {
				mergedChangeRange = firstChangeRange;
			} else {
				// The merged range spans from the first range's starts to the last range's ends on
				// both sides.
				var lastChangeRange = (ChangeRange) changeRanges.get(i - 1);
				mergedChangeRange = new MergedRange(firstChangeRange.leftStart(), lastChangeRange.leftEnd(), firstChangeRange.rightStart(),
													lastChangeRange.rightEnd());
			}
			lineGroupList.add(new LineGroup(mergedChangeRange, dupChanges));
		}
		return lineGroupList;
	}

	// Nearby ranges within a small span are joined; otherwise only if the lines between them are blank.
	private boolean canJoin(ChangeRange firstChange, ChangeRange prevChange, ChangeRange nextChange) {
		// The gap counts the lines strictly between the two ranges: prev.leftEnd 10 and
		// next.leftStart 13 give 13-10-1 = 2, which is small enough. The run's total span on each
		// side, measured from the first range's start, must also stay within 256 lines.
		if (nextChange.leftStart() - prevChange.leftEnd() - 1 <= 2 && nextChange.rightStart() - prevChange.rightEnd() - 1 <= 2
				&& nextChange.leftEnd() - firstChange.leftStart() + 1 <= 256 && nextChange.rightEnd() - firstChange.rightStart() + 1 <= 256) {
			return true;
		} else {

			// Otherwise the ranges still join, with no span limit, when every line between them on
			// both sides is blank after trimming.
			for (int i = prevChange.leftEnd() + 1; i < nextChange.leftStart(); i++) {
				if (!ignoredLines.getLine(i).trim().isEmpty()) {
					return false;
				}
			}

			for (int ix = prevChange.rightEnd() + 1; ix < nextChange.rightStart(); ix++) {
				if (!right.getLine(ix).trim().isEmpty()) {
					return false;
				}
			}

			return true;
		}
	}
}
