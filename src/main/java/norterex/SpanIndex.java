/*
 * Answers diff-span queries for one side of a compact diff view: the style of each compact line,
 * the compact index of a line through the left or right mapping chosen by settings, and which
 * DiffRange covers, starts at or ends at a compact index. source holds, per compact index, no
 * entry, a single DiffRange or an iterable of them. When any span is changed, the constructor
 * checks that each layout span group lies within the span found at its start.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpanIndex extends CompactDiffView implements DiffSpanModel {
    private final DiffLine[] styles;
    final int[] lineStarts;
    final int[] lineEnds;
    final BlockIndex source;
    final boolean reversed;
    final Side2 settings;
    @NotNull
    private final List spans;
    @NotNull
    final ChunkLookup spanLookup;

    SpanIndex(
        @NotNull final CompactDiffData data,
        @NotNull final BlockIndex source,
        final boolean reversed,
        @NotNull final Side2 settings,
        @NotNull final List spans,
        @NotNull final DiffLayout layout,
        @NotNull final List lineMap
    ) {
        super(data, layout, settings.isLeft(), lineMap);
        this.styles = data.lines;
        this.lineStarts = Check.notNull(data.dataToLeftIndex);
        this.lineEnds = Check.notNull(data.dataToRightIndex);
        this.source = source;
        this.reversed = reversed;
        this.settings = settings;
        this.spans = spans;
        this.spanLookup = Check.notNull(data.lookup);

        // The check runs only if some span is not unchanged; each group start must fall inside a
        // span (at mode) whose end on this side is at least the group's end.
        if (spans.stream().anyMatch(span -> ((DiffRange) span).getKind() != ChangeKind.unchanged)) {
            for (final ChangeSpan group : (List<ChangeSpan>) this.getLayout().getSpans()) {
                final DiffRange span = this.findSpan(group.getStart(), HighlightMode.at);
                Check.assertTrue(span != null && group.getEnd() <= span.getEnd(settings));
            }
        }
    }


    @Override
    public DiffLine getStyle(final int index) {
        return this.styles[index];
    }

    @Override
    public int compactIndexOf(final int line) {
        return this.settings.isLeft() ? this.getLeftIndex(line) : this.getRightIndex(line);
    }

    @Nullable
    @Override
    public DiffRange findSpan(final int compactIndex, final HighlightMode mode) {
        // With several spans on a line, the first match in iteration order wins.
        final Object spans = this.source.get(compactIndex);
        if (spans == null) {
            return null;
        }
        if (spans instanceof DiffRange) {
            final DiffRange entry = (DiffRange) spans;
            return SpanIndex.matchesSpan(entry, compactIndex, mode, this.settings) ? entry : null;
        }

        // several spans on this line
        for (final DiffRange entry : (Iterable<DiffRange>) spans) {
            if (SpanIndex.matchesSpan(entry, compactIndex, mode, this.settings)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public int indexOf(final TextLabel label) {
        // Returns -1 when the lookup finds no chunk for the label.
        final ChunkPosition found = this.spanLookup.findChunk(label);
        if (found == null) {
            return -1;
        }
        return found.index;
    }

    @Override
    public boolean isReversed() {
        return this.reversed;
    }

    /**
     * "at" needs start <= index < end, so empty spans never match; "before" needs the span to
     * start at the index; "after" needs its end to be index + 1. Example: start 3, end 5 matches
     * "at" for 3 and 4, "before" for 3 and "after" for 4. In the last two modes, start <= end
     * rejects inverted ranges.
     */
    private static boolean matchesSpan(
        final DiffRange range,
        final int compactIndex,
        final HighlightMode mode,
        @NotNull final Side2 settings
    ) {
        final int start = range.getStart(settings);
        final int end = range.getEnd(settings);
        return (mode == HighlightMode.at && start <= compactIndex && compactIndex < end)
            || (mode == HighlightMode.before && start <= end && start == compactIndex)
            || (mode == HighlightMode.after && start <= end && end == compactIndex + 1);
    }
}
