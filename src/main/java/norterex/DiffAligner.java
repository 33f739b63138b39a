/*
 * Fills a dynamic-programming score table over two index ranges of a ScoringGrid, keeping only two
 * rows, and shows every cell to a BestEndpointFinder in row order. computeForward and
 * computeBackward differ only in which position bounds each range and whether DiffView reads the
 * ranges reversed. Each cell is the maximum of its diagonal, top and left predecessor plus the
 * grid's score for that step. The row buffers are instance fields reused by every call, so one
 * instance serves one computation at a time.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffAligner {

	/**
	 * Row i-1 of the table; scoresCurr holds row i while it is filled.
	 */
	private int[] scoresPrev = new int[0];

	private int[] scoresCurr = new int[0];

	@Nullable
	public AlignmentEndpoint computeForward(
			@NotNull ScoringGrid grid,
			@NotNull IndexPair startPos,
			@NotNull IndexPair endPos,
			@NotNull EndpointPredicate isEndPos,
			@NotNull CancelCheck cancelCheck
	) throws CancelledException {

		BestEndpointFinder matrix = new BestEndpointFinder(isEndPos);

		// Each range runs from endPos to startPos and is read reversed, so table index 0 maps to
		// startPos and indices count back toward endPos.
		fillMatrix(grid, new IndexRange(endPos.first(), startPos.first()), new IndexRange(endPos.second(), startPos.second()), true, matrix, cancelCheck);

		return matrix.getBest();
	}

	@Nullable
	public AlignmentEndpoint computeBackward(
			@NotNull ScoringGrid grid,
			@NotNull IndexPair startPos,
			@NotNull IndexPair endPos,
			@NotNull EndpointPredicate isEndPos,
			@NotNull CancelCheck cancelCheck
	) throws CancelledException {

		BestEndpointFinder matrix = new BestEndpointFinder(isEndPos);

		// Here the ranges are read forward, so index 0 maps to startPos and indices count up
		// toward endPos.
		fillMatrix(grid, new IndexRange(startPos.first(), endPos.first()), new IndexRange(startPos.second(), endPos.second()), false, matrix, cancelCheck);

		return matrix.getBest();
	}

	private void fillMatrix(
			@NotNull ScoringGrid grid,
			@NotNull IndexRange pair1,
			@NotNull IndexRange pair2,
			boolean reversed,
			@NotNull BestEndpointFinder backtraceListener,
			@NotNull CancelCheck cancelCheck
	) throws CancelledException {

		DiffView diffView = new DiffView(grid, pair1, pair2, reversed);

		int outerLength = diffView.getOuterLength();
		int innerLength = diffView.getInnerLength();

		// optimize heap by ensuring the shorter dimension is the later dimension
		Check.isTrue(outerLength >= innerLength);

		// One slot per inner index, plus slot 0 for the empty prefix.
		ensureCapacity(innerLength + 1);

		// - i = 1.. goes over outer dimension, length n
		// - j = 1.. goes over inner dimension, length m
		//
		// - filled matrix is of dimension n+1 * m+1
		// - by swapping coords of matrix for longer diff ensures that:
		//   n >= m
		//

		int j = 0;

		// Cell (0, 0) is the empty alignment with score 0.
		scoresPrev[0] = 0;

		backtraceListener.consider(diffView, 0, 0, 0);

		// Row 0 can only be reached by steps along j, each adding the score from (0, j-1) to (0,
		// j).
		for (j = 1; j <= innerLength; ++j) {
			cancelCheck.checkCancelled();
			scoresPrev[j] = scoresPrev[j - 1] + diffView.score(0, j - 1, 0, j);
			backtraceListener.consider(diffView, scoresPrev[j], 0, j);
		}

		for (int i = 1; i <= outerLength; ++i) {

			cancelCheck.checkCancelled();

			// Column 0 of each row can only be reached from the cell directly above.
			scoresCurr[0] = scoresPrev[0] + diffView.score(i - 1, 0, i, 0);
			backtraceListener.consider(diffView, scoresCurr[0], i, 0);

			for (j = 1; j <= innerLength; ++j) {

				cancelCheck.checkCancelled();

				// scoresPrev still holds row i-1, while scoresCurr already holds row i up to j-1.
				int scoreDiag = scoresPrev[j - 1] + diffView.score(i - 1, j - 1, i, j);
				int scoreTop = scoresPrev[j] + diffView.score(i - 1, j, i, j);
				int scoreLeft = scoresCurr[j - 1] + diffView.score(i, j - 1, i, j);

				scoresCurr[j] = Math.max(scoreDiag, Math.max(scoreTop, scoreLeft));

				backtraceListener.consider(diffView, scoresCurr[j], i, j);
			}

			// After the swap, scoresPrev holds the finished row i; the old row i-1 is overwritten
			// on the next pass.
			swapRows();
		}
	}

	private void ensureCapacity(int n) {

		if (scoresPrev.length >= n) {
			return;
		}

		// Growth at least doubles, with a floor of 16: length 0 and n 5 give 16, and length 16 and
		// n 20 give 32. Old contents are dropped, which is harmless because each fill writes every
		// slot before reading it.
		int newLength = Math.max(n, Math.max(16, scoresPrev.length * 2));

		scoresPrev = new int[newLength];
		scoresCurr = new int[newLength];
	}

	private void swapRows() {

		int[] temp;

		temp = scoresPrev;
		scoresPrev = scoresCurr;
		scoresCurr = temp;
	}
}
