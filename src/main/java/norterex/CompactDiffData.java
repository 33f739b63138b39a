/*
 * Holds the per-line arrays of a compacted diff, plus index maps, changed-line flags and an
 * optional ChunkLookup. CompactDiffView reads the fields directly, and the constructor only checks
 * sizes.
 */
package norterex;

import java.util.BitSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CompactDiffData {
	public CompactDiffData(int size, @NotNull DiffLine[] linesByType, int[] leftToEquivalentLines, int[] lineToTextLine, int[] lineToPath, @NotNull String[] lineTexts, @NotNull Object[] lineData, @Nullable int[] lineLeftNumbers, @Nullable int[] lineRightNumbers, BitSet flags, @Nullable ChunkLookup chunkLookup) {
		int linesCount = linesByType.length;

		// Size equals the line count, or is one less when the last line text is empty: for 5 lines
		// with lineTexts[4] equal to "", size 4 is accepted and kept as trailingEmptyIndex.
		Check.assertTrue(size == linesCount || size == linesCount - 1 && "".equals(lineTexts[size]));
		Check.assertTrue(leftToEquivalentLines.length == linesCount);
		Check.assertTrue(lineTexts.length == linesCount);
		Check.assertTrue(lineData.length == linesCount);

		this.lines = linesByType;
		// Parameters land in differently named fields: leftToEquivalentLines becomes
		// compactToDataIndex, lineToTextLine dataToLeftIndex, lineToPath dataToRightIndex.
		this.compactToDataIndex = leftToEquivalentLines;
		this.dataToLeftIndex = lineToTextLine;
		this.dataToRightIndex = lineToPath;
		this.trailingEmptyIndex = size;
		this.lineTexts = lineTexts;
		this.lineData = lineData;
		this.leftMapping = lineLeftNumbers;
		this.rightMapping = lineRightNumbers;
		this.changedFlags = flags;
		this.lookup = chunkLookup;
	}

	final int trailingEmptyIndex;

	final DiffLine[] lines;

	final String[] lineTexts;

	final Object[] lineData;

	final int[] leftMapping;

	final int[] rightMapping;

	final ChunkLookup lookup;

	final int[] compactToDataIndex;

	final int[] dataToRightIndex;

	final int[] dataToLeftIndex;
	final BitSet changedFlags;
}
