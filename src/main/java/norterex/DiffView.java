/*
 * Presents two index ranges of a ScoringGrid as a table whose outer dimension is the longer range,
 * and maps table coordinates back to grid indices. When swapped, table i indexes the second range
 * and j the first. When reversed, offset k maps to the range end minus k instead of start plus k.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DiffView {

	private final ScoringGrid grid;
	private final IndexRange first;
	private final IndexRange second;
	private final boolean reversed;
	private final boolean swapped; // true if the first range is shorter than the second

	DiffView(@NotNull ScoringGrid grid, @NotNull IndexRange first, @NotNull IndexRange second, boolean reversed) {

		Check.isTrue(first.getEnd() <= grid.getLength1());
		Check.isTrue(second.getEnd() <= grid.getLength2());

		this.grid = grid;
		this.first = first;
		this.second = second;
		this.reversed = reversed;

		// Ties keep the first range outer, so equal lengths are not swapped.
		this.swapped = (first.getEnd() - first.getStart()) < (second.getEnd() - second.getStart());
	}

	final int getOuterLength() {
		return swapped ? second.getEnd() - second.getStart() : first.getEnd() - first.getStart();
	}

	final int getInnerLength() {
		return swapped ? first.getEnd() - first.getStart() : second.getEnd() - second.getStart();
	}

	/**
	 * Undoes the swap, then maps each endpoint into its range. For example, with swapped set,
	 * first [2,4) and second [0,6) unreversed, score(1,0,1,1) asks the grid for (2,1) to (3,1).
	 */
	final int score(int i1, int j1, int i2, int j2) {

		int k1 = mapFirstIndex(swapped ? j1 : i1);
		int l1 = mapSecondIndex(swapped ? i1 : j1);
		int k2 = mapFirstIndex(swapped ? j2 : i2);
		int l2 = mapSecondIndex(swapped ? i2 : j2);

		return grid.score(k1, l1, k2, l2);
	}

	/**
	 * Grid index in the first range for table cell (i, j), taking the swap into account.
	 */
	final int mapFirstPair(int i, int j) {
		return mapFirstIndex(swapped ? j : i);
	}

	final int mapSecondPair(int i, int j) {
		return mapSecondIndex(swapped ? i : j);
	}

	private int mapFirstIndex(int index) {
		return mapIndex(first, index);
	}

	private int mapSecondIndex(int index) {
		return mapIndex(second, index);
	}

	private int mapIndex(@NotNull IndexRange pair, int index) {
		return reversed ? pair.getEnd() - index : pair.getStart() + index;
	}
}
