package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangePair;
import norterex.merge.LineMapping;
import norterex.merge.PanelState;

/**
 * The three-way merge of a conflicted file's sides: where ours (left) and theirs (right) changed the common base. A region
 * only one side changed (or both the same way) takes that change; a region both changed differently is a conflict and
 * keeps the base's lines in the result until a side is taken. Changes that touch or overlap on the base are one region.
 */
final class ThreeWayMerge {
    @NotNull
    private final String merged;
    @NotNull
    private final LineMapping left = new LineMapping();
    @NotNull
    private final LineMapping merge = new LineMapping();
    @NotNull
    private final LineMapping right = new LineMapping();
    private int conflicts;

    // one changed region of a side: base lines [baseStart, baseEnd) became side lines [sideStart, sideEnd)
    private record Change(int baseStart, int baseEnd, int sideStart, int sideEnd, boolean ours) {
    }

    ThreeWayMerge(@NotNull String base, @NotNull String ours, @NotNull String theirs) {
        final String[] b = lines(base);
        final String[] o = lines(ours);
        final String[] t = lines(theirs);
        final List<Change> changes = new ArrayList<>();
        changes.addAll(diff(b, o, true));
        changes.addAll(diff(b, t, false));
        changes.sort((x, y) -> x.baseStart() != y.baseStart() ? Integer.compare(x.baseStart(), y.baseStart()) : Integer.compare(x.baseEnd(), y.baseEnd()));
        final List<String> result = new ArrayList<>();
        int baseLine = 0;
        int oursShift = 0;
        int theirsShift = 0;
        int index = 0;
        while (index < changes.size()) {
            // the region: every change that overlaps or touches the ones before it on the base
            int start = changes.get(index).baseStart();
            int end = changes.get(index).baseEnd();
            boolean byOurs = false;
            boolean byTheirs = false;
            int oursDelta = 0;
            int theirsDelta = 0;
            while (index < changes.size() && changes.get(index).baseStart() <= end) {
                final Change change = changes.get(index++);
                end = Math.max(end, change.baseEnd());
                final int delta = change.sideEnd() - change.sideStart() - (change.baseEnd() - change.baseStart());
                if (change.ours()) {
                    byOurs = true;
                    oursDelta += delta;
                } else {
                    byTheirs = true;
                    theirsDelta += delta;
                }
            }
            for (; baseLine < start; baseLine++) {
                result.add(b[baseLine]);
            }
            final int oursStart = start + oursShift;
            final int oursEnd = end + oursShift + oursDelta;
            final int theirsStart = start + theirsShift;
            final int theirsEnd = end + theirsShift + theirsDelta;
            final String[] oursLines = Arrays.copyOfRange(o, oursStart, oursEnd);
            final String[] theirsLines = Arrays.copyOfRange(t, theirsStart, theirsEnd);
            final boolean conflict = byOurs && byTheirs && !Arrays.equals(oursLines, theirsLines);
            final ChangePair pair = new ChangePair(conflict ? BlockStatus.CONFLICT : BlockStatus.CHANGED,
                                                   conflict ? BlockStatus.CONFLICT : byOurs ? BlockStatus.CHANGED : BlockStatus.UNCHANGED,
                                                   conflict ? BlockStatus.CONFLICT : byTheirs ? BlockStatus.CHANGED : BlockStatus.UNCHANGED);
            final String[] taken = conflict ? Arrays.copyOfRange(b, start, end) : byOurs ? oursLines : theirsLines;
            merge.put(pair, result.size(), result.size() + taken.length);
            result.addAll(Arrays.asList(taken));
            left.put(pair.getLeftSide(), oursStart, oursEnd);
            right.put(pair.getRightSide(), theirsStart, theirsEnd);
            conflicts += conflict ? 1 : 0;
            oursShift += oursDelta;
            theirsShift += theirsDelta;
            baseLine = end;
        }
        for (; baseLine < b.length; baseLine++) {
            result.add(b[baseLine]);
        }
        final boolean newline = (ours.isEmpty() ? base : ours).endsWith("\n");
        merged = String.join("\n", result) + (newline && !result.isEmpty() ? "\n" : "");
    }

    /** The result: the base with the regions merged (a conflict: the base's lines). */
    @NotNull
    String getMerged() {
        return merged;
    }

    int getConflictCount() {
        return conflicts;
    }

    /** The regions placed in the three panes (left: ours, middle: the result, right: theirs), all marked. */
    @NotNull
    PanelState toState(@NotNull Language language) {
        return new PanelState(left, merge, right, true, true, true, language.name(), language.name(), language.name());
    }

    /** The text's lines without their line ends (a last line end starts no further line). */
    @NotNull
    static String[] lines(@NotNull String text) {
        if (text.isEmpty()) {
            return new String[0];
        }
        final String[] lines = text.split("\r\n|\r|\n", -1);
        return text.endsWith("\n") || text.endsWith("\r") ? Arrays.copyOf(lines, lines.length - 1) : lines;
    }

    // the regions where the side differs from the base, top to bottom
    @NotNull
    private static List<Change> diff(@NotNull String[] base, @NotNull String[] side, boolean ours) {
        final Map<String, Integer> ids = new HashMap<>();
        final int[] a = Arrays.stream(base).mapToInt(line -> ids.computeIfAbsent(line, l -> ids.size())).toArray();
        final int[] c = Arrays.stream(side).mapToInt(line -> ids.computeIfAbsent(line, l -> ids.size())).toArray();
        final List<Change> changes = new ArrayList<>();
        try {
            for (DiffChunk chunk : DiffAlgorithm.changes(a, c, Long.MAX_VALUE, progress -> { })) {
                changes.add(new Change(chunk.leftStart(), chunk.leftEnd() + 1, chunk.rightStart(), chunk.rightEnd() + 1, ours));
            }
        } catch (CancelledException e) {
            throw new IllegalStateException(e);
        }
        return changes;
    }
}
