/*
 * Compares texts through DiffRunner's block search and CompareBlockBuilder.compareTexts under
 * chosen CompareOptions, then checks the resulting ranges. It covers the whitespace modes against
 * word-diff modes, and case-insensitive comparison trimming unchanged edges off a block. It also
 * checks the minimum size a removed and an added block need for MoveDetection's matcher to pair
 * them as a move.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static norterex.CompareBlockBuilderTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompareRulesTest {
    private static final Monitor2 MONITOR = progress -> {
    };

    /**
     * The two-argument form uses the syntax word-diff mode.
     */
    private static CompareOptions options(WhitespaceIgnoreMode whitespace, boolean ignoreCase) {
        return options(whitespace, ignoreCase, WordDiffMode.SYNTAX);
    }

    private static CompareOptions options(WhitespaceIgnoreMode whitespace, boolean ignoreCase, WordDiffMode mode) {
        // The two other flags stay false and the DiffOptions2 argument stays fixed, so only
        // whitespace, case and word mode vary between cases.
        return new CompareOptions(whitespace, ignoreCase, false, false, mode, new DiffOptions2(true));
    }

    private static List<ChangeRange> compare(ItemList left, ItemList right, CompareOptions options) throws CancelledException {
        // The raw list from DiffRunner is passed on unchanged; the test checks only the ranges
        // compareTexts derives from it.
        List blocks = new DiffRunner(new TextComparisonFactory(left, right), ComparisonSettings.DEFAULT, MONITOR, true).run();
        return CompareBlockBuilder.compareTexts(left, right, Language.None, Language.None, blocks, options, true, MONITOR).ranges();
    }

    @Test
    void whitespaceOptionsDecideWhetherIndentationIsAChange() throws CancelledException {
        ItemList left = lines("a\n  b = 1;\nc\n");
        ItemList right = lines("a\nb = 1;\nc\n");

        assertEquals(List.of(new MergedRange(1, 1, 1, 1)), compare(left, right, options(WhitespaceIgnoreMode.none, false)));
        assertEquals(List.of(), compare(left, right, options(WhitespaceIgnoreMode.leading_and_trailing, false)));
        // whitespace between words: ignored with all whitespace, and by syntax-dependent comparison
        ItemList spaced = lines("a\nb = 1;\n");
        ItemList packed = lines("a\nb=1;\n");
        assertEquals(List.of(), compare(spaced, packed, options(WhitespaceIgnoreMode.all, false, WordDiffMode.ALPHA_NUMERIC)));
        assertEquals(List.of(), compare(spaced, packed, options(WhitespaceIgnoreMode.leading_and_trailing, false)));
        assertEquals(List.of(new MergedRange(1, 1, 1, 1)),
                compare(spaced, packed, options(WhitespaceIgnoreMode.leading_and_trailing, false, WordDiffMode.ALPHA_NUMERIC)));
    }

    @Test
    void commonEdgesOfABlockAreTrimmedWhenTheyOnlyDifferInIgnoredParts() throws CancelledException {
        ItemList left = lines("x\nOne\ntwo\nThree\ny\n");
        ItemList right = lines("x\none\nTWO!\nthree\ny\n");

        assertEquals(List.of(new MergedRange(1, 3, 1, 3)), compare(left, right, options(WhitespaceIgnoreMode.none, false)));
        assertEquals(List.of(new MergedRange(2, 2, 2, 2)), compare(left, right, options(WhitespaceIgnoreMode.none, true)));
    }

    @Test
    void aMoveUnderTheMinimumTokenCountIsNotAMove() throws CancelledException {
        // related files need at least 16 tokens for a move
        SimilarityCalculator related = MoveDetection.createMatcher(PairMode.RELATED_PRIMARY);

        // A short call falls below the threshold, while the longer expression line is enough.
        assertFalse(isSimilar(related, "call(a, b);\n"));
        assertTrue(isSimilar(related, "int total = compute(first, second, third) + offset * factor;\n"));
    }

    /**
     * Moves the block from after "before" to the end, past three lines, so the diff has one
     * removed and one added block. It returns whether the matcher pairs the first left change with
     * the first right change.
     */
    private static boolean isSimilar(SimilarityCalculator calculator, String block) throws CancelledException {
        ItemList left = lines("before\n" + block + "after 1\nafter 2\nafter 3\n");
        ItemList right = lines("before\nafter 1\nafter 2\nafter 3\n" + block);
        List blocks = new DiffRunner(new TextComparisonFactory(left, right), ComparisonSettings.DEFAULT, MONITOR, true).run();
        FileContents2 contents = CompareBlockBuilder.compareTexts(left, right, Language.None, Language.None, blocks,
                CompareOptions.DEFAULT_OPTIONS, true, MONITOR);
        // An empty match group is passed, so the changes are computed from the contents alone.
        DiffResult changes = MoveDetector.computeChanges(contents, MatchGroup.EMPTY, Change.defaultOptions(), MONITOR);
        List<Change> removed = new ArrayList<>();
        changes.leftChanges().forEach(removed::add);
        List<Change> added = new ArrayList<>();
        changes.rightChanges().forEach(added::add);
        return calculator.evaluatePair(removed.getFirst(), added.getFirst(), MONITOR).isSimilar();
    }
}
