/*
 * Tests ThreeWayMerge line by line. Each test builds a merge from the seven-line BASE and an ours
 * and a theirs text, then compares getMerged() and getConflictCount(). The cases are a change on
 * one side only, the same change on both sides, two different edits of one line, edits of adjacent
 * lines, and clean edits lying around a clash. Wherever a region conflicts, the merged text keeps
 * that region's base lines.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The conflict solver's merge of base, ours and theirs: which regions merge by themselves and which conflict. */
class ThreeWayMergeTest {
    private static final String BASE = "one\ntwo\nthree\nfour\nfive\nsix\nseven\n";

    @Test
    void aRegionOneSideChangedTakesThatChange() {
        // Ours rewrites line two and theirs appends "eight" after "seven"; unchanged lines
        // separate the two regions, so both changes are taken and nothing conflicts.
        final ThreeWayMerge merge = new ThreeWayMerge(BASE, "one\nTWO\nthree\nfour\nfive\nsix\nseven\n", "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\n");
        assertEquals("one\nTWO\nthree\nfour\nfive\nsix\nseven\neight\n", merge.getMerged());
        assertEquals(0, merge.getConflictCount());
    }

    @Test
    void theSameChangeOnBothSidesIsTakenOnce() {
        final ThreeWayMerge merge = new ThreeWayMerge(BASE, "one\ntwo\nTHREE\nfour\nfive\nsix\nseven\n", "one\ntwo\nTHREE\nfour\nfive\nsix\nseven\n");
        assertEquals("one\ntwo\nTHREE\nfour\nfive\nsix\nseven\n", merge.getMerged());
        assertEquals(0, merge.getConflictCount());
    }

    @Test
    void differentChangesOfOneRegionConflictAndKeepTheBase() {
        final ThreeWayMerge merge = new ThreeWayMerge(BASE, "one\ntwo ours\nthree\nfour\nfive\nsix\nseven\n", "one\ntwo theirs\nthree\nfour\nfive\nsix\nseven\n");
        assertEquals(BASE, merge.getMerged());
        assertEquals(1, merge.getConflictCount());
    }

    @Test
    void changesOfNeighbouringLinesAreOneConflict() {
        // FIVE and SIX are adjacent lines changed on different sides; one conflict and the whole
        // base text as the result show that touching regions form a single conflict rather than
        // two clean changes.
        final ThreeWayMerge merge = new ThreeWayMerge(BASE, "one\ntwo\nthree\nfour\nFIVE\nsix\nseven\n", "one\ntwo\nthree\nfour\nfive\nSIX\nseven\n");
        assertEquals(BASE, merge.getMerged());
        assertEquals(1, merge.getConflictCount());
    }

    @Test
    void separateChangesOfBothSidesMergeAroundAConflict() {
        // Ours inserts "zero" and rewrites line two, theirs rewrites line two and drops "six": the
        // expected text takes "zero" and the removal, but keeps the base "two" for the clashing
        // line.
        final ThreeWayMerge merge = new ThreeWayMerge(BASE, "zero\none\ntwo ours\nthree\nfour\nfive\nsix\nseven\n",
                                                      "one\ntwo theirs\nthree\nfour\nfive\nseven\n");
        assertEquals("zero\none\ntwo\nthree\nfour\nfive\nseven\n", merge.getMerged());
        assertEquals(1, merge.getConflictCount());
    }
}
