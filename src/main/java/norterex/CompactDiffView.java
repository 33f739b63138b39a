/*
 * Exposes CompactDiffData as DiffContent. Text, line objects and line data are read straight from
 * the arrays by data index. Highlights, equivalent lines and left or right indexes first map the
 * data index through compactToDataIndex and then ask the DiffLayout; a negative entry means the
 * line has none. The constructor validates line separators before storing anything and builds the
 * ChangeGroup once.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompactDiffView implements DiffContent
{
	CompactDiffView(@NotNull CompactDiffData contents, @NotNull DiffLayout options, boolean isTextBased, @NotNull List spans) {
		// Runs before any field is set, so text with misplaced separators fails construction.
		checkLines(contents.lineTexts);
		this.compact = contents;
		this.options = options;
		this.withMoves = isTextBased;
		this.layout = ChangeGroup.of(spans, this.compact.leftMapping, this.compact.rightMapping, this.compact.lines);
	}

	@Override
	@NotNull
	public final String getText()
	{
		StringBuilder text = new StringBuilder();
		String[] lineTexts = this.compact.lineTexts;

		// Each line keeps its own separator, as checkLines requires, so concatenation rebuilds the
		// full text.
		for (String lineText : lineTexts) {
			text.append(lineText);
		}

		return text.toString();
	}

	@Override
	public final int getLineCount()
	{
		return this.compact.lineTexts.length;
	}

	@Override
	public final DiffLine getLine(int dataIndex)
	{
		return this.compact.lines[dataIndex];
	}

	@Override
	public final String getLineText(int dataIndex)
	{
		return this.compact.lineTexts[dataIndex];
	}

	@Override
	public final Object getLineData(int dataIndex)
	{
		return this.compact.lineData[dataIndex];
	}

	@Override
	@Nullable
	public final ColorSegment[] getHighlights(int dataIndex)
	{
		int compactIndex = this.compact.compactToDataIndex[dataIndex];
		// An index past the array throws ArrayIndexOutOfBoundsException here; only the left and
		// right index lookups check the range.
		return compactIndex >= 0 ? this.options.getColorSegments(compactIndex, this.withMoves) : null;
	}

	@Override
	@Nullable
	public final List getEquivalentLines(int dataIndex)
	{
		// Reports both numbers in a ConsistencyException; a negative index still reaches the array
		// access below.
		if (dataIndex >= this.compact.compactToDataIndex.length) {
			throw new ConsistencyException("line=" + dataIndex + ";compactResult.compactToDataIndex.length=" + this.compact.compactToDataIndex.length);
		} else {
			int compactIndex = this.compact.compactToDataIndex[dataIndex];
			return compactIndex >= 0 ? this.options.getEquivalentLines(compactIndex) : null;
		}
	}

	@Override
	@NotNull
	public final ChangeGroup getLayout()
	{
		return this.layout;
	}

	public final int getLeftIndex(int dataIndex)
	{
		int compactIndex = this.toCompactIndex(dataIndex);
		return compactIndex >= 0 ? this.options.getLineIndex(compactIndex, Side2.LEFT) : -1;
	}

	public final int getRightIndex(int dataIndex)
	{
		int compactIndex = this.toCompactIndex(dataIndex);
		return compactIndex >= 0 ? this.options.getLineIndex(compactIndex, Side2.RIGHT) : -1;
	}

	private int toCompactIndex(int dataIndex)
	{
		// Any index outside the array, including a negative one, maps to -1, so getLeftIndex and
		// getRightIndex return -1 instead of throwing.
		return dataIndex >= 0 && dataIndex < this.compact.compactToDataIndex.length ? this.compact.compactToDataIndex[dataIndex] : -1;
	}

	// Every line but the last must end with its line separator, contain no other CR/LF,
	// and a CR/LF pair must not be split across two lines.
	private static void checkLines(String[] lines) {
		boolean hadCr = false;
		int lastLine = lines.length;

		for (int index = 0; index < lastLine; ++index) {
			String line = lines[index];
			int len = line.length();
			// Strips a trailing LF, then a CR, so "a\r\n", "a\n" and "a\r" all leave len 1.
			if (len >= 1 && line.charAt(len - 1) == '\n') --len;
			if (len >= 1 && line.charAt(len - 1) == '\r') --len;
			// Nothing was stripped, so the line has no separator, which only the last line may
			// lack.
			if (len == line.length()) {
				Check.assertTrue(index == lastLine - 1);
				continue;
			}

			// Given "a\r" followed by "\nb", this catches one CR/LF pair split across two lines.
			if (line.charAt(0) == '\n') {
				Check.assertTrue(!hadCr);
			}

			// True only for a bare CR ending, because a CR/LF ending has LF as its last character.
			hadCr = line.charAt(line.length() - 1) == '\r';

			for (int charIndex = 0; charIndex < len; ++charIndex) {
				char ch = line.charAt(charIndex);
				Check.assertTrue(ch != '\r' && ch != '\n');
			}
		}
	}

	@NotNull
	final CompactDiffData compact;
	@NotNull
	final DiffLayout options;
	private final boolean withMoves;
	@NotNull
	private final ChangeGroup layout;
}
