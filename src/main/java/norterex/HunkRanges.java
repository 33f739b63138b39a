/*
 * Exposes a hunk's old-side and new-side line ranges.
 */
package norterex;

public interface HunkRanges {
	LineRange getOldRange();

	LineRange getNewRange();
}
