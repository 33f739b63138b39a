/*
 * Reads lines from a CountingLineSource, supports pushing the last line back, and keeps a line
 * number of its own.
 */
package norterex;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PatchLineReader {
	private final List pending;
	private final CountingLineSource source;
	private int lineNumber;
	private String currentLine;

	public PatchLineReader(@NotNull CountingLineSource source) {
		pending = new LinkedList();
		this.source = source;
	}

	public int getLineNumber() {
		Check.assertTrue(lineNumber > 0);
		return lineNumber;
	}

	@Nullable
	public String readLine() {
		if (pending.size() > 0) {
			currentLine = (String) pending.removeFirst();
		} else {
			currentLine = source.readLine();
		}

		// The number rises even when the input has ended and null is returned.
		lineNumber++;
		return currentLine;
	}

	/**
	 * Only the most recent line can be pushed back, and only once; the assertion fails if no line
	 * has been read since.
	 */
	public void pushBackLine() {
		Check.assertNotNull((Object) currentLine);
		pending.addFirst(currentLine);
		currentLine = null;
		lineNumber--;
	}

}
