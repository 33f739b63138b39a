/*
 * Finds word boundaries in a string for four styles. Characters are classed as blank, word or
 * other. Each style sends its backward, forward, trailing and leading searches to one scanner.
 * Windows and Gtk share the backward scanner, and Windows and BeginEnd return the string length
 * for trailing and 0 for leading. Scanners return an index, or -1 when nothing qualifies.
 */
package norterex;

public enum WordBoundary {
	Windows,
	Gtk,
	Mac,
	BeginEnd;

	/**
	 * Returns pos itself when the character before it is not a word character, 0 when word
	 * characters run to the start, and -1 only when pos is 0 or less; "ab cd" at 5 gives 3.
	 */
	public static int findWordStartBackward(String str, int pos) {
		boolean any = false;
		while (--pos >= 0) {
			if (charClassAt(str, pos) != 'w') return pos + 1;
			any = true;
		}
		return any ? 0 : -1;
	}

	/**
	 * First non-word index at or after pos, or the length; "ab cd" from 0 gives 2.
	 */
	public static int findWordEndForward(String str, int pos) {
		while (pos < str.length()) {
			if (charClassAt(str, pos) != 'w') return pos;
			++pos;
		}
		return pos;
	}

	public int findBoundaryBackward(String str, int idx) {
		if (this == BeginEnd) {
			return findPrevSeparatorBoundary(str, idx);
		}
		if (this == Mac) {
			return findPrevWordStartMixed(str, idx);
		}
		return findPrevWordEnd(str, idx);
	}

	public int findBoundaryForward(String str, int idx) {
		if (this == Windows) {
			return findNextWordEndSimple(str, idx);
		}
		if (this == Gtk) {
			return findNextWordEnd(str, idx);
		}
		if (this == Mac) {
			return findNextWordStart(str, idx);
		}
		return findNextSeparatorBoundary(str, idx);
	}

	public int findTrailingWordStart(String str) {
		if (this == Gtk) {
			return findTrailingSpanStart(str);
		}
		if (this == Mac) {
			return findLastWordStart(str);
		}
		return str.length();
	}

	public int findLeadingWordEnd(String str) {
		if (this == Gtk) {
			return findFirstWordEnd(str);
		}
		if (this == Mac) {
			return findFirstWordStart(str);
		}
		return 0;
	}

	/**
	 * Start of the last run, with trailing blanks counted with the run before them: "foo bar  "
	 * gives 4. An empty or all-blank string gives -1.
	 */
	private static int findTrailingSpanStart(String str) {
		int pos = str.length();
		char prev = 0;
		while (--pos >= 0) {
			char cls = charClassAt(str, pos);
			if (prev != 0 && cls != prev && prev != ' ') {
				return pos + 1;
			}
			prev = cls;
		}
		return (prev == 0 || prev == ' ') ? -1 : 0;
	}

	/**
	 * Start of the last word run, or -1 if the string has none; "foo bar  " gives 4.
	 */
	private static int findLastWordStart(String str) {
		int pos = str.length();
		char prev = 0;
		while (--pos >= 0) {
			char cls = charClassAt(str, pos);
			if (cls != prev && prev == 'w') {
				return pos + 1;
			}
			prev = cls;
		}
		return prev == 'w' ? 0 : -1;
	}

	/**
	 * Mirror of findTrailingSpanStart: "  foo bar" gives 5.
	 */
	private static int findFirstWordEnd(String str) {
		int pos = 0;
		char prev = 0;
		while (pos != str.length()) {
			char cls = charClassAt(str, pos);
			if (prev != 0 && cls != prev && prev != ' ') {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return (prev == 0 || prev == ' ') ? -1 : pos;
	}

	/**
	 * Index just past the first word run, or -1 if there is none; "  foo bar" gives 5.
	 */
	private static int findFirstWordStart(String str) {
		int pos = 0;
		char prev = 0;
		while (pos < str.length()) {
			char cls = charClassAt(str, pos);
			if (cls != prev && prev == 'w') {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return prev == 'w' ? pos : -1;
	}

	/**
	 * Skips blanks left of pos, then returns the start of the run holding the first non-blank;
	 * "foo.." at 5 gives 3.
	 */
	private static int findPrevWordEnd(String str, int pos) {
		char prev = 0;
		while (--pos >= 0) {
			char cls = charClassAt(str, pos);
			if (prev == 0) {
				if (cls != ' ') {
					prev = cls;
				}
				continue;
			}
			if (cls != prev) {
				return pos + 1;
			}
		}
		return prev != 0 ? 0 : -1;
	}

	private static int findPrevWordStartMixed(String str, int pos) {
		char prev = 0;
		while (--pos >= 0) {
			char cls = charClassAt(str, pos);
			if (cls != prev && prev == 'w') {
				return pos + 1;
			}
			prev = cls;
		}
		return prev == 'w' ? 0 : -1;
	}

	/**
	 * prev is set once, to the class just before pos, so every character is compared with that
	 * class. Changes between blank and other do not stop the scan.
	 */
	private static int findPrevSeparatorBoundary(String str, int pos) {
		char prev = 0;
		while (--pos >= 0) {
			char cls = charClassAt(str, pos);
			if (prev == 0) {
				prev = cls;
			} else if (cls != prev && (cls == 'w' || prev == 'w')) {
				return pos + 1;
			}
		}
		return (prev == 0 || prev == ' ') ? -1 : 0;
	}

	/**
	 * Passes a run and any blanks after it, then stops at the start of the next non-blank run;
	 * "foo  bar" from 0 gives 5. Reaching the end gives -1.
	 */
	private static int findNextWordEndSimple(String str, int pos) {
		char prev = 0;
		while (pos < str.length()) {
			char cls = charClassAt(str, pos);
			if (prev != 0 && cls != prev && cls != ' ') {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return -1;
	}

	private static int findNextWordEnd(String str, int pos) {
		char prev = 0;
		while (pos < str.length()) {
			char cls = charClassAt(str, pos);
			if (prev != 0 && cls != prev && prev != ' ') {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return (prev == 0 || prev == ' ') ? -1 : pos;
	}

	private static int findNextWordStart(String str, int pos) {
		char prev = 0;
		while (pos < str.length()) {
			char cls = charClassAt(str, pos);
			if (cls != prev && prev == 'w') {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return prev == 'w' ? pos : -1;
	}

	/**
	 * Unlike the backward version, prev follows each character, and the scan stops at any change
	 * into or out of a word run.
	 */
	private static int findNextSeparatorBoundary(String str, int pos) {
		char prev = 0;
		while (pos < str.length()) {
			char cls = charClassAt(str, pos);
			if (prev != 0 && cls != prev && (cls == 'w' || prev == 'w')) {
				return pos;
			}
			prev = cls;
			++pos;
		}
		return (prev == 0 || prev == ' ') ? -1 : pos;
	}

	private static char charClassAt(String str, int idx) {
		return classifyChar(str.charAt(idx));
	}

	// ' ' for blanks, 'w' for word characters, '.' for everything else
	private static char classifyChar(char c) {
		if (c == ' ' || c == '\t') return ' ';
		if (c >= '0' && c <= '9') return 'w';
		if (c >= 'a' && c <= 'z') return 'w';
		if (c >= 'A' && c <= 'Z') return 'w';
		if (c == '_') return 'w';
		// Every char at or above 128 counts as a word character, so non-ASCII letters and symbols
		// alike extend words.
		if (c >= 128) return 'w';
		return '.';
	}
}
