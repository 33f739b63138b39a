/*
 * Parses unified diff text in two stages whose results are built by subclass callbacks. parse
 * scans forward to a file header, which is a "--- " line directly followed by a "+++ " line, and
 * returns the subclass's header object. parseHunk then reads the chunks under that header, checks
 * each chunk's line counts against its "@@" header and hands every line to addLine. Subclasses
 * choose how paths are cut from header lines through useTabStrippedPaths.
 */
package norterex;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PatchParser {
	protected PatchParser() {
	}

	protected boolean useTabStrippedPaths() {
		return false;
	}

	@Nullable
	protected abstract Object createFileHeader(String oldPath, String newPath, @Nullable String oldChangeInfo,
			@Nullable String newChangeInfo, int lineNumber);

	@NotNull
	protected abstract Object startChunk(Object fileHeader, ChangeBatch chunkContext, int lineNumber);

	protected abstract void addLine(Object chunk, PatchLine line, int lineNumber);

	protected abstract void markNoNewline(Object fileHeader, int lineNumber);

	@Nullable
	protected final Object parse(@NotNull PatchLineReader cursor) {
		String oldChangeInfo = null;
		String newChangeInfo = null;
		String auxInfo = null;

		// Lines between "[[[" and "]]]" are skipped.
		boolean skipMode = false;
		// auxInfo holds the previous line and the other two hold the lines before it, so when a
		// "+++ " line arrives, the two lines preceding the "--- " line are at hand. The end of
		// input returns null.
		while (true) {
			String line = cursor.readLine();
			if (line == null) {
				return null;
			}

			if (skipMode) {
				if (line.startsWith("]]]")) {
					skipMode = false;
				}
			} else if (line.startsWith("[[[")) {
				skipMode = true;
				// Entering a skipped block clears the window so that lines before it cannot pair
				// with a header after it.
				auxInfo = null;
				newChangeInfo = null;
				oldChangeInfo = null;
			} else {
				Object patchObject = matchFileHeaders(line, auxInfo, newChangeInfo, oldChangeInfo, cursor.getLineNumber());
				if (patchObject != null) {
					return patchObject;
				}

				oldChangeInfo = newChangeInfo;
				newChangeInfo = auxInfo;
				auxInfo = line;
			}
		}
	}

	@SneakyThrows
	protected final void parseHunk(@NotNull Object parent, @NotNull PatchLineReader cursor) {
		// An empty first line means the file has no chunks; any other line must be a chunk header
		// or parsing fails.
		var empty = readRequiredLine(cursor);
		if (empty.isEmpty()) {
			return;
		}

		var chunkHeader = parseChunkHeader(empty);
		if (chunkHeader == null) {
			throw new PatchParseException("Chunk info expected", cursor);
		}

		Object chunk = startChunk(parent, chunkHeader, cursor.getLineNumber());

		do {
			int oldLineCount = ((LineRange) chunkHeader.first).getCount();
			Check.assertTrue(oldLineCount >= 0);
			int newLineCount = ((LineRange) chunkHeader.second).getCount();
			Check.assertTrue(newLineCount >= 0);

			String line;
			// Lines are read until both counts reach zero, and an EQUAL line uses one from each
			// count. So "@@ -1,2 +1,3 @@" with one context line, one removal and two additions
			// ends exactly. The no-newline notice consumes neither count.
			while (oldLineCount > 0 || newLineCount > 0) {
				line = readRequiredLine(cursor);
				if ("\\ No newline at end of file".equals(line)) {
					addLine(chunk, new PatchLine(LineType.AUXILIARY, line), cursor.getLineNumber());
				} else {
					PatchLine patchLine = parseLine(line);
					if (patchLine == null) {
						throw new PatchParseException(
								"Line " + cursor.getLineNumber() + ": Expected line starting with ' ', '+' or '-'", cursor);
					}

					if (patchLine.isInOld()) {
						if (oldLineCount == 0) {
							throw new PatchParseException("Line " + cursor.getLineNumber() + ": Unexpected chunk line", cursor);
						}

						--oldLineCount;
					}

					if (patchLine.isInNew()) {
						if (newLineCount == 0) {
							throw new PatchParseException("Line " + cursor.getLineNumber() + ": Unexpected chunk line", cursor);
						}

						newLineCount--;
					}

					addLine(chunk, patchLine, cursor.getLineNumber());
				}
			}

			// After a chunk, the end of input or an empty line ends the file, and a new header
			// starts another chunk. Any other line ends the loop and is pushed back for the next
			// parse call.
			line = cursor.readLine();
			if (line == null || line.isEmpty()) {
				return;
			}

			if ("\\ No newline at end of file".equals(line)) {
				markNoNewline(parent, cursor.getLineNumber());
			}

			chunkHeader = parseChunkHeader(line);
			if (chunkHeader != null) {
				chunk = startChunk(parent, chunkHeader, cursor.getLineNumber());
			}
		} while (chunkHeader != null);

		cursor.pushBackLine();
	}

	@Nullable
	private Object matchFileHeaders(String line, @Nullable String auxInfo, @Nullable String newChangeInfo,
			@Nullable String oldChangeInfo, int lineNumber) {
		// Tab-stripped mode takes each path after its prefix, minus one trailing tab.
		if (!line.startsWith("+++ ")) {
			return null;
		} else {
			if (auxInfo != null && auxInfo.startsWith("--- ")) {
				String oldPath;
				if (useTabStrippedPaths()) {
					oldPath = stripTrailingTab(line.substring("+++ ".length()));
					String oldPathOnly = stripTrailingTab(auxInfo.substring("--- ".length()));
					return createFileHeader(oldPathOnly, oldPath, newChangeInfo, oldChangeInfo, lineNumber);
				} else {
					// Otherwise tabs become spaces and both paths are cut at the first space of
					// the "+++ " line. That space is always at index 3, so the same offset also
					// works on the "--- " line.
					String auxInfo2 = line.replace('\t', ' ');
					String oldChangeInfo2 = auxInfo.replace('\t', ' ');
					int newPathStart = auxInfo2.indexOf(32);
					if (newPathStart < 0) {
						return null;
					} else {
						newPathStart = auxInfo2.indexOf(32);
						if (newPathStart < 0) {
							return null;
						} else {
							oldPath = auxInfo2.substring(newPathStart).trim();
							String oldPathOnly = oldChangeInfo2.substring(newPathStart).trim();
							return createFileHeader(oldPathOnly, oldPath, newChangeInfo, oldChangeInfo, lineNumber);
						}
					}
				}
			} else {
				return null;
			}
		}
	}

	@Nullable
	private ChangeBatch parseChunkHeader(String line) {
		if (!line.startsWith("@@ -")) {
			return null;
		} else {
			// For "@@ -12,3 +14,5 @@ ctx", the old text is "12,3" and the new text is "14,5",
			// found between " +" and the following " @@".
			int spaceAfterMinus = "@@ -".length();
			int plusStart = line.indexOf(" +", spaceAfterMinus);
			if (plusStart < 0) {
				return null;
			} else {
				int closeStart = line.indexOf(" @@", plusStart);
				if (closeStart < 0) {
					return null;
				} else {
					LineRange oldLineRange = parseRange(line.substring(spaceAfterMinus, plusStart));
					LineRange newLineRange = parseRange(line.substring(plusStart + 2, closeStart));
					return oldLineRange != null && newLineRange != null ? new ChangeBatch(oldLineRange, newLineRange)
							: null;
				}
			}
		}
	}

	@Nullable
	private LineRange parseRange(String text) {
		// A bare number such as "7" gives start 7 and count 1. A leading comma, a negative number
		// or text that does not parse gives null.
		int comma = text.indexOf(44);
		if (comma == -1) {
			try {
				int count = Integer.parseInt(text);
				if (count >= 0) {
					return new LineRange(count, 1);
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}

		if (comma < 1) {
			return null;
		} else {
			try {
				int start = Integer.parseInt(text.substring(0, comma));
				int count = Integer.parseInt(text.substring(comma + 1));
				return start >= 0 && count >= 0 ? new LineRange(start, count) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	@Nullable
	private PatchLine parseLine(String line) {
		if (line.startsWith(" ")) {
			return new PatchLine(LineType.EQUAL, line.substring(1));
		} else if (line.startsWith("+")) {
			return new PatchLine(LineType.ADDED, line.substring(1));
		} else {
			return line.startsWith("-") ? new PatchLine(LineType.REMOVED, line.substring(1)) : null;
		}
	}

	/**
	 * Throws a parse error carrying the reader's line number when the input ends early.
	 */
	private String readRequiredLine(PatchLineReader cursor) throws PatchParseException {
		String line = cursor.readLine();
		if (line == null) {
			throw new PatchParseException("Unexpected end of file", cursor);
		} else {
			return line;
		}
	}

	private static String stripTrailingTab(String text) {
		return text.endsWith("\t") ? text.substring(0, text.length() - 1) : text;
	}

}
