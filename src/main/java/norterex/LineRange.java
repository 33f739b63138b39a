/*
 * Immutable start and line count for one side of a hunk, compared by value; parsed from chunk
 * headers, where a bare number gives a count of one.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class LineRange {
	private final int start;
	private final int count;

	LineRange(int start, int count) {
		this.start = start;
		this.count = count;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj != null && obj.getClass() == getClass()) {
			var other = (LineRange) obj;
			return start == other.start && count == other.count;
		} else {
			return false;
		}
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}
}
