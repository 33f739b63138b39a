/*
 * Renders the whitespace of a line of text, clipped to a column window, through the subclass's
 * emit method. Spaces collect in a buffer as copies of spaceString and go out as one run on flush,
 * cut to the window. Each tab is emitted alone as tabString at its column. writeTrailing walks
 * backward over a line's trailing whitespace, and writeRuns walks forward over the characters that
 * lie inside the given offset runs.
 */
package norterex;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/// Emits the spaces and tabs of a text within a column window.
/// Runs of spaces are buffered and emitted together.
abstract class TabExpandingWriter
{
	private final StringBuilder buffer;
	private final int startColumn; // first column that is emitted
	private final int endColumn; // column after the last one that is emitted
	private final String spaceString;
	private final String tabString;

	protected abstract void emit(@NotNull String text, int column);

	protected TabExpandingWriter(int startColumn, int endColumn, @NotNull String spaceString, @NotNull String tabString)
	{
		this.buffer = new StringBuilder();
		this.startColumn = startColumn;
		this.endColumn = endColumn;
		this.spaceString = spaceString;
		this.tabString = tabString;
	}

	public boolean isBufferEmpty()
	{
		return buffer.isEmpty();
	}

	public void appendSpace()
	{
		buffer.append(spaceString);
	}


	/// Assuming that the buffer starts at `runColumnStart`, emits the appropriate range and clears the buffer.
	public void flush(int runColumnStart)
	{
		// The buffer length is taken as the width of the run in columns.
		int length = buffer.length();
		if(length == 0) return;

		var runColumnEnd = runColumnStart + length;
		// Example: window 5..10 and a run at column 3 of length 4 keep length 4 and give dCol 2,
		// so characters 2..4 go out at column 5.
		if(startColumn <= runColumnEnd && endColumn >= runColumnStart)
		{
			// The buffered run overlaps the column window.
			length = Math.min(length, endColumn - runColumnStart);
			int dCol = 0;
			if(runColumnStart < startColumn)
			{
				// Skip the part before the start column.
				dCol = startColumn - runColumnStart;
				runColumnStart += dCol;
			}
			// A run that only touches an edge of the window leaves nothing to emit.
			if(length > 0 && dCol < length)
			{
				emit(buffer.substring(dCol, length), runColumnStart);
			}
		}
		buffer.setLength(0);
	}

	public void emitTabAt(int tabColumn)
	{
		if(tabColumn >= startColumn && tabColumn < endColumn)
		{
			emit(tabString, tabColumn);
		}
	}

	/// Emits the trailing spaces and tabs of [text], which starts at [column],
	/// scanning back no further than the start column. Returns the index at which the scan stopped.
	public int writeTrailing(int column, String text)
	{
		int index = text.length();
		int lowerBound = startColumn - column;
		Check.assertTrue(lowerBound >= 0);

		// The index counts down from the last character; the post-decrement leaves it at
		// lowerBound - 1 once the bound is reached.
		while(index-- > lowerBound)
		{
			char ch = text.charAt(index);
			if(ch == '\t')
			{
				var columnIndex = column + index;
				// Spaces after the tab start at the next column, so they are emitted before the
				// tab itself.
				flush(columnIndex + 1);
				emitTabAt(columnIndex);
			}
			else if(ch == ' ')
			{
				// Spaces are collected in reverse order, which changes nothing because all copies
				// are equal.
				appendSpace();
			}
			else
			{
				break;
			}
		}
		// Example: "ab  " at column 0 with start column 0 stops at index 1 and emits two spaces at
		// column 2.
		flush(column + index + 1);

		// The index of the non-whitespace character that stopped the scan, or lowerBound - 1.
		return index;
	}

	/// Writes the whitespace of [text] that lies inside the given runs.
	///
	///  - startCh : visual column of the first character
	///  - end : number of characters of text to write
	///  - text : source
	public void writeRuns(Iterator runs, int startCh, int end, String text)
	{
		SelectionRange run;
		if(runs.hasNext())
		{
			run = (SelectionRange) runs.next();
		}
		else
		{
			return;
		}

		int column = 0;
		// Runs must come in ascending order; a character past the last run ends the loop.
		characters:
		for(int x = 0, col = startCh; x < end; x++, col++)
		{
			// move on to the run that doesn't end before x
			while(x >= run.start() && x >= run.end())
			{
				if(!runs.hasNext())
				{
					break characters;
				}
				run = (SelectionRange) runs.next();
			}

			// A character before the current run ends any pending space run.
			if(x < run.start())
			{
				// character without a run
				flush(column);
			}
			else
			{
				char ch = text.charAt(x);
				if(ch == '\t')
				{
					flush(column);
					emitTabAt(col);
				}
				else if(ch == ' ')
				{
					// The first buffered space fixes the column at which the run is flushed.
					if(isBufferEmpty()) column = col;

					appendSpace();
				}
				else
				{
					if(!isBufferEmpty())
					{
						flush(column);
					}
				}
			}
		}
		// Flushes spaces that reach the end of the text or are still pending when the runs run
		// out.
		flush(column);
	}
}
