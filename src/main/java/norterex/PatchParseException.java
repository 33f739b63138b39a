/*
 * Parse failure that records the reader's current line number, so a line must already have been
 * read.
 */
package norterex;

import java.io.IOException;

public final class PatchParseException extends IOException {
	private final int lineNumber;

	public PatchParseException(String i, PatchLineReader message) {
		super(i);
		lineNumber = message.getLineNumber();
	}
}
