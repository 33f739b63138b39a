package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A class for operations related to line endings. */
public class LineEndingUtil {
	/** Removes any line breaks from the end of a string. */
	public static String stripTrailingNewlines(final String line) {
		var end = line.length();
		while (end > 0 && isNewlineChar(line.charAt(end - 1))) end--;
		return end >= line.length() ? line : line.substring(0, end); }

	/** Returns the line breaks from the end of a string, or an empty string if none. */
	public static String getTrailingNewlines(final String line) {
		var end = line.length();
		while (end > 0 && isNewlineChar(line.charAt(end - 1))) end--;
		return end >= line.length() ? "" : line.substring(end); }

	/** Returns `true` if the character `ch` is a CR or LF character, otherwise returns `false`. */
	public static boolean isNewlineChar(final char ch) {
		return ch == '\r' || ch == '\n'; }

	/** Returns true if the line ends with a CR or LF character; otherwise returns false. */
	public static boolean endsWithNewline(final String line) {
		return line.endsWith("\n") || line.endsWith("\r\n") || line.endsWith("\r"); }

	/** Returns the common non-null value of all items, or `null` if the values differ. */
	public static @Nullable String getCommonValue(@NotNull final ItemList ripples) {
		String result = null;
		for (var i = 0; i < ripples.size(); i++) {
			final var value = Labels.getLabel(ripples.get(i));
			if (value == null) continue;
			if (result == null) result = value;
			else if (!result.equals(value)) return null; }
		return result; }

	/** Returns `true` if the non-empty range of the text contains only CR or LF characters. */
	public static boolean isBlankRange(final String text, final int start, final int end) {
		if (end - start < 1) return false;
		for (var i = start; i < end; i++)
			if (!isNewlineChar(text.charAt(i))) return false;
		return true; }

	/** Returns the length of a line, excluding any trailing line breaks. */
	public static int getLengthWithoutNewlines(final String line) {
		var end = line.length();
		while (end-- > 0 && isNewlineChar(line.charAt(end)));
		return end + 1; }
}
