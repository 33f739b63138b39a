/*
 * Wraps a LineSource and counts how many non-null lines have been read, so callers can tell how
 * far the input went.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class CountingLineSource {
	private final LineSource source;
	private int lineCount;

	public CountingLineSource(LineSource source) {
		this.source = source;
	}

	public int getLineCount() {
		return lineCount;
	}

	@Nullable
	public String readLine() {
		String line = source.readLine();
		if (line != null) {
			lineCount++;
		}
		return line;
	}
}
