/*
 * Keeps one side's lines in an unmodifiable list and answers most TextProvider queries with fixed
 * values: every line is text, indexes map to themselves, and there are no spans, extras or labels.
 * Styles come from a lookup function and blocks from a map keyed by line index. The with factories
 * return a new instance that shares the other fields of the given one and replaces only the
 * highlight or the block map, leaving the given instance unchanged.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Diff content of one side made of plain text lines, with an optional highlight range and
 * optional block lists per line.
 * Populated via:
 *   - {@link #fromSource(DiffLayout, Side2)} from the blocks of a source,
 *   - {@link #fromTokens(ItemList, Side2, IntFunction)} from a list of items,
 *   - {@link #withHighlight(TextSource, DiffRange)} to add a highlight range, and
 *   - {@link #withBlocks(TextSource, Map)} to add block lists.
 */
public final class TextSource implements TextProvider {

	private final Side2 side;
	private final List texts;
	/**
	 * Maps a line index to that line's ColorSegment array; getStyles casts the result.
	 */
	private final IntFunction styleLookup;
	@Nullable
	private final DiffRange highlight;
	/**
	 * Line index to that line's block list; getBlocks returns null for any line that has no entry.
	 */
	private final @NotNull Map blockLists;

	public static @NotNull TextSource fromSource(
			final @NotNull DiffLayout text,
			final @NotNull Side2 side) {
		// The lines are copied once, but the style lookup calls back into text for each request,
		// first converting the index with lineOnSide.
		return new TextSource(
				side,
				List.copyOf(text.getSide(side)),
				i -> text.getColorSegments(text.lineOnSide(i, side), side.isLeft()),
				null,
				Collections.emptyMap());
	}

	public static @NotNull TextSource fromTokens(
			final @NotNull ItemList p2tokens,
			final @NotNull Side2 side,
			final @NotNull IntFunction lookup
	) {
		// Copies get(0) to get(size - 1) into a list sized to fit; List.copyOf then throws if any
		// token is null.
		final ArrayList<String> list = new ArrayList<>(p2tokens.size());
		for (int i = 0; i < p2tokens.size(); ++i)
			list.add(p2tokens.get(i));
		return new TextSource(side, List.copyOf(list), lookup, null, Collections.emptyMap());
	}

	public static @NotNull TextSource withHighlight(
			final @NotNull TextSource tokens,
			final @NotNull DiffRange highlight
	) {
		// Shares the texts, lookup and block map of tokens and replaces only the highlight.
		return new TextSource(tokens.side, tokens.texts, tokens.styleLookup, highlight, tokens.blockLists);
	}

	public static @NotNull TextSource withBlocks(
			final @NotNull TextSource tokens,
			final @NotNull Map blocks
	) {
		// Blocks are deep-copied by copyBlocks, so later changes to the caller's map or lists do
		// not reach this instance.
		return new TextSource(tokens.side, tokens.texts, tokens.styleLookup, tokens.highlight, copyBlocks(blocks));
	}

	private TextSource(
			final @NotNull Side2 side,
			final @NotNull List texts,
			final @NotNull IntFunction styleLookup,
			final @Nullable DiffRange highlight,
			final @NotNull Map blockLists
	) {
		this.side = side;
		this.texts = texts;
		this.styleLookup = styleLookup;
		this.highlight = highlight;
		this.blockLists = blockLists;
	}

	@Override
	public @NotNull ChangeGroup getSpans() {
		return ChangeGroup.EMPTY;
	}

	@Override
	public @NotNull String getText() {
		// Joins the lines with nothing between them, so any separators must already be part of the
		// line strings; with no lines the result is empty.
		final StringBuilder sb = new StringBuilder();
		for (final String s : (List<String>) texts) {
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public @NotNull DiffLine getType(int index) {
		return DiffLine.text;
	}

	@Override
	public @NotNull String getLine(int index) {
		// Throws IndexOutOfBoundsException outside 0 to getCount() - 1.
		return (String) texts.get(index);
	}

	@Override
	public @Nullable Object getExtra(int index) {
		return null;
	}

	@Override
	public @Nullable ColorSegment[] getStyles(int index) {
		return (ColorSegment[]) styleLookup.apply(index);
	}

	@Override
	public @Nullable List getBlocks(int index) {
		// The int index is boxed to Integer, which matches the Integer keys that copyBlocks
		// writes.
		return (List) blockLists.get(index);
	}

	@Override
	public @NotNull DiffLine getSecondaryType(int index) {
		return DiffLine.text;
	}

	@Override
	public int mapIndex(int i) {
		return i;
	}

	@Override
	public int indexOf(TextLabel m) {
		return -1;
	}

	@Override
	public boolean isTruncated() {
		return false;
	}

	@Override
	public @Nullable DiffRange getHighlight(int index, HighlightMode v) {
		if (highlight == null) {
			return null;
		} else {
			// Both ends are read for this source's side only.
			final int s = highlight.getStart(side);
			final int e = highlight.getEnd(side);
			// With s = 3 and e = 5, at matches 3 and 4, before matches 3 and after matches 4. For
			// an empty range with s = e = 3, at never matches, before matches 3 and after matches
			// 2.
			if (v == HighlightMode.at && s <= index && index < e // containment
					|| v == HighlightMode.before && s <= e && s == index // check before
					|| v == HighlightMode.after && s <= e && e == index + 1 // check after
			) {
				return highlight;
			} else {
				return null;
			}
		}
	}

	private static @NotNull Map copyBlocks(final @NotNull Map p) {
		// An empty input yields the shared empty map rather than a new copy.
		if (p.isEmpty()) {
			return Collections.emptyMap();
		} else {
			final HashMap<Integer, List> m = new HashMap<>();
			for (final Map.Entry e : (Set<Map.Entry>) p.entrySet()) {
				// Each list goes through List.copyOf and the whole map through Map.copyOf, so a
				// null key, value or list element throws NullPointerException.
				m.put((Integer) e.getKey(), List.copyOf((Collection) e.getValue()));
			}
			return Map.copyOf(m);
		}
	}

}
