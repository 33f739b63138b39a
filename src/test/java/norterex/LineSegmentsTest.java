package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How a moved block's editor lines its lines up with the other side: aligned runs around the changed block. */
class LineSegmentsTest {
    @Test
    void theLinesAroundAChangedBlockAreCutIntoAlignedRuns() {
        // 10 left and 8 right lines, left change [4,6), right change [2,3)
        LineSegments segments = new LineSegments(10, 8, 4, 6, 2, 3);

        assertEquals(List.of("0-2/0-0", "2-4/0-2", "4-6/2-3*", "6-10/3-7", "10-10/7-8"),
                segments.getSegments().stream().map(LineSegmentsTest::describe).toList());
        assertTrue(segments.getSegmentAt(Side2.LEFT, 5).isChange());
        assertEquals("6-10/3-7", describe(segments.getSegmentAt(Side2.RIGHT, 6)));
        assertNull(segments.getSegmentAt(Side2.RIGHT, 8));
    }

    private static String describe(Segment segment) {
        return segment.getStart(Side2.LEFT) + "-" + segment.getEnd(Side2.LEFT) + "/" + segment.getStart(Side2.RIGHT) + "-"
                + segment.getEnd(Side2.RIGHT) + (segment.isChange() ? "*" : "");
    }
}
