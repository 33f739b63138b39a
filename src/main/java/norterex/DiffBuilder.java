/*
 * Splits a line range whose per-line change lists are already computed into separate mismatch
 * regions. Lines that are unchanged on both sides and have identical styled text serve as anchors.
 * buildDiff normalizes the lists and tags each line with the order of the change builders seen so
 * far. It then repeatedly asks findNextMatch for the next anchor pair and hands the stretch before
 * it to addChange. addChange appends a MergedRange and a Mismatch, in order, to the caller's
 * output lists.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DiffBuilder {

    public static void buildDiff(ChangeRange range, DiffResult2 diffResult, DocumentSide leftDocument,
                                 DocumentSide rightDocument, List<MergedRange> mergedRangeList,
                                 List<Mismatch> mismatches) {
        finalizeLines(diffResult.getFirstChanges());
        finalizeLines(diffResult.getSecondChanges());
        int leftStartOffset = range.leftStart();
        int leftEndOffset = range.leftEnd();
        int rightStartOffset = range.rightStart();
        int rightEndOffset = range.rightEnd();
        // Bounds are inclusive: leftStart 4 and leftEnd 6 give a count of three lines.
        int numericLeftCount = leftEndOffset - leftStartOffset + 1;
        int numericRightCount = rightEndOffset - rightStartOffset + 1;

        List<SelectionRange>[] leftChanges = diffResult.getFirstChanges();
        List<SelectionRange>[] rightChanges = diffResult.getSecondChanges();
        // Each side's change-list array must have one entry per range line, because i and j below
        // walk both these arrays and the line infos built from them.
        Check.check(leftChanges.length == numericLeftCount);
        Check.check(rightChanges.length == numericRightCount);

        LineInfo[] leftLines = assignIds(leftChanges);
        LineInfo[] rightLines = assignIds(rightChanges);

        // i and j are relative to the range start; the offsets are added back only when addChange
        // builds output ranges.
        int i = 0;
        int j = 0;

        // Each anchor closes the stretch since the previous anchor. The anchor line itself belongs
        // to no change, so scanning resumes one past it on both sides. A null match ends the loop
        // early, and the trailing call covers whatever remains up to the end of both sides;
        // addChange adds nothing when both sides are empty.
        while (i < numericLeftCount || j < numericRightCount) {
            MatchPoint match = findNextMatch(i, j, leftLines, rightLines, leftDocument, rightDocument);
            if (match == null) {
                break;
            }
            addChange(i, match.leftIndex, j, match.rightIndex, leftStartOffset, rightStartOffset, leftChanges,
                    rightChanges, mergedRangeList, mismatches);
            i = match.leftIndex + 1;
            j = match.rightIndex + 1;
        }
        addChange(
                i, numericLeftCount, j, numericRightCount, leftStartOffset, rightStartOffset,
                leftChanges, rightChanges, mergedRangeList, mismatches);
    }

    private static void finalizeLines(List<SelectionRange>[] diffResult) {
        for (List<SelectionRange> changes : diffResult) {
            ChangeListBuilder.normalize(changes);
        }
    }

    /**
     * Gives each distinct owning builder an id in first-seen order, starting at 1, because
     * computeIfAbsent uses size()+1 only for new keys. Each line records whether it has any
     * ranges, plus the id of the last builder seen on earlier lines. The order is taken before the
     * line's own ranges are read, so a line whose first range opens builder 3 still carries the
     * previous id. Ids may never decrease from line to line.
     */
    private static LineInfo[] assignIds(List<SelectionRange>[] ranges) {
        LineInfo[] lines = new LineInfo[ranges.length];
        Map<ChangeListBuilder, Integer> ids = new HashMap<>();
        int last = 0;
        for (int i = 0; i < ranges.length; i++) {
            List<SelectionRange> range = ranges[i];
            lines[i] = new LineInfo(!range.isEmpty(), last);
            for (SelectionRange selectionRange : range) {
                ChangeListBuilder builder = selectionRange.owner();
                int id = ids.computeIfAbsent(builder, (key) -> ids.size() + 1);
                Check.check(id >= last);
                last = id;
            }
        }
        return lines;
    }

    /**
     * Scans forward from (left, right) for lines that are unchanged on both sides and whose styled
     * text matches, allowing a one-line skew: (i, j) is tried first, then (i, j+1), then (i+1, j).
     * When no candidate applies, the side with the smaller builder order advances, or both advance
     * when the orders are equal, which keeps the two walks on the same change. Returns null once
     * either side runs out of lines.
     */
    private static @Nullable MatchPoint findNextMatch(int left, int right, LineInfo[] leftLines,
                                                      LineInfo[] rightLines, DocumentSide leftDocument,
                                                      DocumentSide rightDocument) {
        int i = left;
        int j = right;
        while (i < leftLines.length && j < rightLines.length) {
            LineInfo leftLine = leftLines[i];
            LineInfo rightLine = rightLines[j];
            if (!leftLine.changed && !rightLine.changed) {
                if (matchesAt(i, leftDocument, j, rightDocument)) {
                    return new MatchPoint(i, j);
                }
                if (matchesAt(i, leftDocument, j + 1, rightDocument)) {
                    return new MatchPoint(i, j + 1);
                }
                if (matchesAt(i + 1, leftDocument, j, rightDocument)) {
                    return new MatchPoint(i + 1, j);
                }
            }
            if (leftLine.order == rightLine.order) {
                i++;
                j++;
            } else if (leftLine.order < rightLine.order) {
                i++;
            } else {
                j++;
            }
        }
        return null;
    }

    /**
     * Lines match when both indices exist, they have the same number of token spans, and each pair
     * of spans has the same style and the same text. Characters outside the spans are not
     * compared. An index past the document end gives false, so findNextMatch can probe j+1 or i+1
     * without its own bounds check.
     */
    private static boolean matchesAt(int leftIndex, DocumentSide leftDocument, int rightIndex,
                                     DocumentSide rightDocument) {
        if (leftIndex >= leftDocument.lineCount() || rightIndex >= rightDocument.lineCount()) {
            return false;
        }
        String leftLine = leftDocument.lines.get(leftIndex);
        String rightLine = rightDocument.lines.get(rightIndex);
        List<TokenSpan> leftSpans = leftDocument.spans(leftIndex);
        List<TokenSpan> rightSpans = rightDocument.spans(rightIndex);
        if (leftSpans.size() != rightSpans.size()) {
            return false;
        }
        for (int i = 0; i < leftSpans.size(); i++) {
            TokenSpan leftSpan = leftSpans.get(i);
            TokenSpan rightSpan = rightSpans.get(i);
            if (leftSpan.style() != rightSpan.style()) {
                return false;
            }
            if (!leftLine.substring(leftSpan.start(), leftSpan.end()).equals(
                    rightLine.substring(rightSpan.start(), rightSpan.end()))) {
                return false;
            }
        }
        return true;
    }

    private static void addChange(int leftStart, int leftEnd, int rightStart, int rightEnd, int leftStartOffset,
                                  int rightStartOffset, List<SelectionRange>[] leftChanges,
                                  List<SelectionRange>[] rightChanges, List<MergedRange> mergedRangeList,
                                  List<Mismatch> mismatches) {
        Check.check(leftStart <= leftEnd && rightStart <= rightEnd);
        if (leftStart == leftEnd && rightStart == rightEnd) {
            return;
        }
        mergedRangeList.add(
                new MergedRange(
                        leftStartOffset + leftStart, leftStartOffset + leftEnd - 1,
                        rightStartOffset + rightStart, rightStartOffset + rightEnd - 1));

        int leftCount = leftEnd - leftStart;
        int rightCount = rightEnd - rightStart;
        List<SelectionRange>[] leftChange = sliceLines(leftCount, leftChanges, leftStart);
        List<SelectionRange>[] rightChange = sliceLines(rightCount, rightChanges, rightStart);

        mismatches.add(
                new Mismatch(
                        leftStartOffset + leftStart, rightStartOffset + rightStart,
                        new DiffResult2(leftChange, rightChange)));
    }

    @NotNull
    private static List<SelectionRange>[] sliceLines(int count, List<SelectionRange>[] lines, int start) {
        List<SelectionRange>[] segment = new List[count];
        for (int i = 0; i < segment.length; i++) {
            List<SelectionRange> line = lines[i + start];
            ChangeListBuilder.shift(line, start);
            ChangeListBuilder.normalize(line);
            segment[i] = line;
        }
        return segment;
    }

}
