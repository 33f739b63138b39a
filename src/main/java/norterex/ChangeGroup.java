package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeGroup {

	public static final @NotNull ChangeGroup EMPTY = new ChangeGroup(List.of());

	/**
	 * Creates the spans of the given change regions for both sides.
	 *
	 * @param changeRegions   the change regions
	 * @param right2leftArray maps the left-side lines of a region to line indexes, or null
	 * @param left2rightArray maps the right-side lines of a region to line indexes, or null
	 * @param lineMap         the type of each mapped line; only runs of text lines form spans
	 * @return the spans, sorted by their start
	 */
	public static @NotNull ChangeGroup of(final @NotNull List changeRegions,
										  final @Nullable int[] right2leftArray,
										  final @Nullable int[] left2rightArray,
										  final @NotNull DiffLine[] lineMap
	) {
		final List<ChangeSpan> spans = new ArrayList<>();

		for (final ChangeSides changeRegion : (List<ChangeSides>) changeRegions) {
			addSpans(changeRegion, Side2.LEFT, right2leftArray, lineMap, spans);
			addSpans(changeRegion, Side2.RIGHT, left2rightArray, lineMap, spans);
		}

		spans.sort(Comparator.comparingInt(ChangeSpan::getStart));
		return new ChangeGroup(spans);
	}

	private final @NotNull List spans;

	private ChangeGroup(final @NotNull List spans) {
		int last = 0;
		for (final ChangeSpan span : (List<ChangeSpan>) spans) {
			Check.isTrue(span.getStart() >= last);
			last = span.getEnd();
		}
		this.spans = List.copyOf(spans);
	}

	public @NotNull List getSpans() {
		return spans;
	}

	/** The span at a line (the changes view's name for findSpan). */
	public @Nullable ChangeSpan getBlockAt(int line) {
		return findSpan(line);
	}

	public @Nullable ChangeSpan findSpan(int i) {
		for (int p1 = 0, p2 = spans.size(); p1 < p2; ) {
			final int m = (p1 + p2) / 2;
			final ChangeSpan s = (ChangeSpan) spans.get(m);
			if (i < s.getStart()) {
				p2 = m;
			} else if (i < s.getEnd()) {
				return s;
			} else {
				p1 = m + 1;
			}
		}
		return null;
	}

	public boolean covers(int i1, int i2) {
		if (i1 < i2) {
			while (i1 < i2) {
				final ChangeSpan s = findSpan(i1);
				if (s == null) {
					return false;
				} else {
					i1 = s.getEnd();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private static void addSpans(final @NotNull ChangeSides region, final @NotNull Side2 side,
								 final @Nullable int[] map, final @NotNull DiffLine[] lineMap,
								 final @NotNull List spans) {
		final SourceRange r = region.range(side);
		if (r.isValid() && map != null) {
			Check.isTrue(r.getEnd() <= map.length);
			final DiffResult2 diff = region.diffResult();
			final List[] blocks = diff == null ? null : side.isLeft() ? diff.getFirstChanges() : diff.getSecondChanges();
			for (int i = r.getStart(); i < r.getEnd(); ) {
				final int b = map[i];
				if (b >= 0 && lineMap[b] == DiffLine.text) {
					final int start = i;
					for (++i; i < r.getEnd() && map[i] == b + i - start && lineMap[map[i]] == DiffLine.text; ++i) {
					}
					// changes of the lines in the run
					final List[] shifted = blocks != null ?
							Arrays.copyOfRange(blocks, start - r.getStart(), i - r.getStart()) :
							null;
					spans.add(new ChangeSpan(b, b + i - start, side, region, shifted));
				} else {
					++i;
				}
			}
		}
	}

}
