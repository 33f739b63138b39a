/*
 * Finds the highest-scoring local alignment in a ScoringGrid, using two reusable rows of scores,
 * path starts and flags. Scores are clamped at zero so a path can restart at any cell. Each cell
 * carries the start of the path that produced it, either copied from its chosen predecessor or set
 * to that predecessor's position when the predecessor scored zero. The best cell's start, end and
 * flag go to OrientedGrid, which maps them back to grid order.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Smith-Waterman algorithm.
 */
public class LocalAligner {

	/**
	 * Buffers are swapped after each row: prev arrays hold row a-1, while curScore, startA, startB
	 * and curFlag hold row a.
	 */
	private int[] prevScore = new int[0];

	private int[] curScore = new int[0];

	private int[] prevStartA = new int[0];

	private int[] startA = new int[0];

	private int[] prevStartB = new int[0];

	private int[] startB = new int[0];

	private boolean[] prevFlag = new boolean[0];

	private boolean[] curFlag = new boolean[0];

	@Nullable
	public LocalAlignment align(@NotNull ScoringGrid grid, @NotNull CancelCheck cancelCheck)
			throws CancelledException {

		final OrientedGrid orientedGrid = new OrientedGrid(grid);
		final int outerLength = orientedGrid.getOuterLength();
		final int innerLength = orientedGrid.getInnerLength();

		// An empty side admits no alignment.
		if (outerLength == 0 || innerLength == 0) {
			return null;
		}

		// optimize heap by ensuring the shorter dimension is the later dimension
		Check.isTrue(outerLength >= innerLength);

		ensureCapacity(innerLength + 1);

		// Row 0 is the all-zero boundary. The start arrays need no reset because they are read
		// only behind a positive score.
		Arrays.fill(prevScore, 0, innerLength + 1, 0);
		Arrays.fill(prevFlag, 0, innerLength + 1, false);

		int maxScore = 0, maxStartA = 0, maxStartB = 0, maxEndA = 0, maxEndB = 0;
		boolean maxFlag = false;

		for (int a = 1; a <= outerLength; ++a) {

			curScore[0] = 0;
			curFlag[0] = false;

			for (int b = 1; b <= innerLength; ++b) {

				cancelCheck.checkCancelled();

				int scoreDiag = prevScore[b - 1] + orientedGrid.score(a - 1, b - 1, a, b);
				int scoreTop = prevScore[b] + orientedGrid.score(a - 1, b, a, b);
				int scoreLeft = curScore[b - 1] + orientedGrid.score(a, b - 1, a, b);

				int score = Math.max(scoreDiag, Math.max(scoreTop, scoreLeft));

				// Clamping drops a losing prefix instead of carrying a negative score forward.
				score = Math.max(0, score);

				curScore[b] = score;

				// A zero cell begins nothing; its start entries stay stale and are never read.
				if (score == 0) {
					curFlag[b] = false;
					continue;
				}

				int prevStartA, prevStartB;

				// Ties prefer diagonal, then top, then left. A zero predecessor starts the path
				// there: a diagonal step into (3, 4) from a zero cell gives start (2, 3).
				if (score == scoreDiag) {
					if (prevScore[b - 1] == 0) {
						prevStartA = a - 1;
						prevStartB = b - 1;
					} else {
						prevStartA = this.prevStartA[b - 1];
						prevStartB = this.prevStartB[b - 1];
					}
				} else if (score == scoreTop) {
					if (prevScore[b] == 0) {
						prevStartA = a - 1;
						prevStartB = b;
					} else {
						prevStartA = this.prevStartA[b];
						prevStartB = this.prevStartB[b];
					}
				} else {
					if (curScore[b - 1] == 0) {
						prevStartA = a;
						prevStartB = b - 1;
					} else {
						prevStartA = startA[b - 1];
						prevStartB = startB[b - 1];
					}
				}

				startA[b] = prevStartA;
				startB[b] = prevStartB;

				// Set when two predecessors tie for the cell's score, or when a predecessor
				// matching the score is itself positive and flagged.
				curFlag[b] = (score == scoreDiag && (score == scoreTop || score == scoreLeft)) || // diag
						(score == scoreTop && score == scoreLeft) || // left or top
						continuesRun(score, scoreDiag, prevScore[b - 1], prevFlag[b - 1]) ||
						continuesRun(score, scoreTop, prevScore[b], prevFlag[b]) ||
						continuesRun(score, scoreLeft, curScore[b - 1], curFlag[b - 1]);

				// Only a strictly higher score moves the best cell, so the first such cell in row
				// order wins. A later equal score leaves it in place but sets the flag.
				if (score > maxScore) {
					maxScore = score;
					maxStartA = prevStartA;
					maxStartB = prevStartB;
					maxEndA = a;
					maxEndB = b;
					maxFlag = curFlag[b];
				} else if (score == maxScore) {
					maxFlag = true;
				}
			}

			swapRows();
		}

		// No cell ever scored above zero.
		if (maxScore == 0) {
			return null;
		}

		// Arguments give the outer side's start and end first, then the inner side's start and
		// end.
		return orientedGrid.buildResult(maxScore, maxStartA, maxEndA, maxStartB, maxEndB, maxFlag);
	}

	private void ensureCapacity(int n) {

		if (prevScore.length >= n) {
			return;
		}

		// Grows by at least doubling with a floor of 16, and reallocates all eight arrays together
		// so their lengths stay equal.
		int newLength = Math.max(n, Math.max(16, prevScore.length * 2));

		prevScore = new int[newLength];
		curScore = new int[newLength];
		prevStartA = new int[newLength];
		startA = new int[newLength];
		prevStartB = new int[newLength];
		startB = new int[newLength];
		prevFlag = new boolean[newLength];
		curFlag = new boolean[newLength];
	}

	private void swapRows() {

		int[] tmp;

		tmp = prevScore;
		prevScore = curScore;
		curScore = tmp;

		tmp = prevStartA;
		prevStartA = startA;
		startA = tmp;

		tmp = prevStartB;
		prevStartB = startB;
		startB = tmp;

		boolean[] tmpFlag = prevFlag;
		prevFlag = curFlag;
		curFlag = tmpFlag;
	}

	private static boolean continuesRun(int score, int adjacentScore, int previousScore,
										boolean previousFlag) {
		return score == adjacentScore && previousScore > 0 && previousFlag;
	}
}
