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
				var lastChangeRange = (ChangeRange) changeRanges.get(i - 1);
				mergedChangeRange = new MergedRange(firstChangeRange.getLeftStart(), lastChangeRange.getLeftEnd(), firstChangeRange.getRightStart(),
													lastChangeRange.getRightEnd());
			}
			lineGroupList.add(new LineGroup(mergedChangeRange, dupChanges));
		}
		return lineGroupList;
	}

	// Nearby ranges within a small span are joined; otherwise only if the lines between them are blank.
	private boolean canJoin(ChangeRange firstChange, ChangeRange prevChange, ChangeRange nextChange) {
		if (nextChange.getLeftStart() - prevChange.getLeftEnd() - 1 <= 2 && nextChange.getRightStart() - prevChange.getRightEnd() - 1 <= 2
				&& nextChange.getLeftEnd() - firstChange.getLeftStart() + 1 <= 256 && nextChange.getRightEnd() - firstChange.getRightStart() + 1 <= 256) {
			return true;
		} else {

			for (int i = prevChange.getLeftEnd() + 1; i < nextChange.getLeftStart(); i++) {
				if (!ignoredLines.getLine(i).trim().isEmpty()) {
					return false;
				}
			}

			for (int ix = prevChange.getRightEnd() + 1; ix < nextChange.getRightStart(); ix++) {
				if (!right.getLine(ix).trim().isEmpty()) {
					return false;
				}
			}

			return true;
		}
	}
}
