/*
 * Views a ScoringGrid with its longer side as the outer dimension, swapping coordinates in score
 * and in buildResult when the first length is shorter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class OrientedGrid {

	private final ScoringGrid grid;
	private final boolean transposed;

	OrientedGrid(@NotNull ScoringGrid grid) {

		Check.isTrue(grid.getLength1() >= 0 && grid.getLength2() >= 0);

		this.grid = grid;
		// Equal lengths are not transposed.
		this.transposed = grid.getLength1() < grid.getLength2();
	}

	final int getOuterLength() {
		return transposed ? grid.getLength2() : grid.getLength1();
	}

	final int getInnerLength() {
		return transposed ? grid.getLength1() : grid.getLength2();
	}

	/**
	 * Mapping of (a, b, a, b) to (j, i, j, i) for transposed mode.
	 */
	final int score(int i1, int j1, int i2, int j2) {
		return grid.score(
				transposed ? j1 : i1,
				transposed ? i1 : j1,
				transposed ? j2 : i2,
				transposed ? i2 : j2
		);
	}

	@NotNull
	final LocalAlignment buildResult(int score, int prevStartA, int startA, int prevStartB, int startB, boolean isVertical) {

		IndexRange first = new IndexRange(
				transposed ? prevStartB : prevStartA,
				transposed ? startB : startA
		);

		IndexRange second = new IndexRange(
				transposed ? prevStartA : prevStartB,
				transposed ? startA : startB
		);

		return grid.createResult(score, first, second, isVertical);
	}

}
