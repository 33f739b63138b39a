/*
 * Splits the lines of a left and a right document into at most five aligned segments around one
 * changed block: an unpaired leading offset, a shared prefix, the changed segment itself, a shared
 * suffix and a trailing remainder. The constructor computes the segment list once. It then fills
 * one array per side that maps each line index to its segment, so lookups by line need no search.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LineSegments {
  private final List<Segment> segments;
  private final Segment[] leftSegments;
  private final Segment[] rightSegments;

  LineSegments(int leftLineCount, int rightLineCount, int leftStart, int leftEnd, int rightStart, int rightEnd) {
    // Both change ranges must be non-empty and lie within their documents, otherwise construction
    // fails.
    Check.require(0 <= leftStart && leftStart < leftEnd && leftEnd <= leftLineCount);
    Check.require(0 <= rightStart && rightStart < rightEnd && rightEnd <= rightLineCount);

    // Example: with 10 left and 8 right lines, left change [4,6) and right change [2,3),
    // leftPrefix is 2, rightPrefix is 0 and prefixLen is 2. suffixLen is min(4,5)=4, so the
    // segments are [0,2)/[0,0), [2,4)/[0,2), [4,6)/[2,3), [6,10)/[3,7) and [10,10)/[7,8).
    int leftPrefix = Math.max(0, leftStart - rightStart);
    int rightPrefix = Math.max(0, rightStart - leftStart);
    int prefixLen = Math.min(leftStart, rightStart);
    int suffixLen = Math.min(leftLineCount - leftEnd, rightLineCount - rightEnd);
    int leftSuffixEnd = leftEnd + suffixLen;
    int rightSuffixEnd = rightEnd + suffixLen;

    List<Segment> list = new ArrayList<>(5);
    // The leading offset pairs the surplus lines of the side that starts later with an empty range
    // on the other side, so both prefixes have equal length.
    if (leftPrefix > 0 || rightPrefix > 0) { // leading offset
      list.add(new Segment(0, leftPrefix, 0, rightPrefix, false));
    }
    if (prefixLen > 0) { // shared prefix
      list.add(new Segment(leftPrefix, leftStart, rightPrefix, rightStart, false));
    }
    list.add(new Segment(leftStart, leftEnd, rightStart, rightEnd, true)); // changed segment
    if (suffixLen > 0) { // shared suffix
      list.add(new Segment(leftEnd, leftSuffixEnd, rightEnd, rightSuffixEnd, false));
    }
    if (leftSuffixEnd < leftLineCount || rightSuffixEnd < rightLineCount) { // trailing offset
      list.add(new Segment(leftSuffixEnd, leftLineCount, rightSuffixEnd, rightLineCount, false));
    }

    // Segments cover each side contiguously from 0 to its line count, so every in-range index of
    // the side arrays is filled.
    segments = List.copyOf(list);
    leftSegments = buildSegments(leftLineCount, Side2.LEFT);
    rightSegments = buildSegments(rightLineCount, Side2.RIGHT);
  }

  @NotNull
  List<Segment> getSegments() {
    return segments;
  }

  @Nullable
  Segment getSegmentAt(@NotNull Side2 side, int lineIdx) {
    Segment[] segments = side.isLeft() ? leftSegments : rightSegments;
    return 0 <= lineIdx && lineIdx < segments.length ? segments[lineIdx] : null;
  }

  @NotNull
  private Segment[] buildSegments(int lineCount, @NotNull Side2 side) {
    Segment[] result = new Segment[lineCount];
    for (Segment segment : segments) {
      // A segment that is empty on this side, such as one half of an offset, fills nothing.
      Arrays.fill(result, segment.getStart(side), segment.getEnd(side), segment);
    }
    return result;
  }
}
