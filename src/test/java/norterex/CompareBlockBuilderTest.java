/*
 * Runs two small texts through UniqueBlocksFinder and then CompareBlockBuilder.compareTexts. The
 * first test checks the merged line ranges and the character change inside a modified line. The
 * second checks that AsyncMoveDetector reports a method that changed places as a single move. The
 * lines helper is also used by CompareRulesTest.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class CompareBlockBuilderTest {
    /**
     * A monitor that ignores all progress reports.
     */
    private static final Monitor2 MONITOR = progress -> {
    };

    /**
     * Each line keeps its '\n', and a final fragment without a newline becomes the last line. For
     * example, "a\nb" gives ["a\n", "b"], and an empty text gives an empty list.
     */
    static ItemList lines(String text) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            lines.add(text.substring(start));
        }
        return ItemList.copyOf(lines);
    }

    // the line blocks as the compare task finds them, refined by the changes model's entry
    private static FileContents2 compare(ItemList left, ItemList right) throws CancelledException {
        // The block search runs with the no-whitespace variant of the default options, while
        // compareTexts gets the full defaults.
        List blocks = new UniqueBlocksFinder(new TextComparisonFactory(left, right), ComparisonSettings.DEFAULT, MONITOR,
                CompareOptions.DEFAULT_OPTIONS.getNoWhitespaceOptions()).find();
        return CompareBlockBuilder.compareTexts(left, right, Language.None, Language.None, blocks, CompareOptions.DEFAULT_OPTIONS, true, MONITOR);
    }

    @Test
    void twoTextsGiveLineBlocksAndInnerLineChanges() throws CancelledException {
        ItemList left = lines("""
                first
                removed line
                int value = compute(1, 2);
                unchanged
                last
                """);
        ItemList right = lines("""
                first
                int value = compute(1, 3);
                unchanged
                added line
                last
                """);
        FileContents2 contents = compare(left, right);

        // the removed line, the modified line and the added line
        assertEquals(List.of(new MergedRange(1, 1, 1, 0), new MergedRange(2, 2, 1, 1), new MergedRange(4, 3, 3, 3)), contents.ranges());
        // The change is looked up by the modified line's left index 2 and right index 1.
        Mismatch modified = contents.getChangeList().find(2, 1);
        assertNotNull(modified);
        SelectionRange leftChange = (SelectionRange) modified.result().getFirstChanges()[0].getFirst();
        SelectionRange rightChange = (SelectionRange) modified.result().getSecondChanges()[0].getFirst();
        // Only the differing argument is marked: "2" in "compute(1, 2)" against "3" in "compute(1,
        // 3)".
        assertEquals("2", left.get(2).substring(leftChange.start(), leftChange.end()));
        assertEquals("3", right.get(1).substring(rightChange.start(), rightChange.end()));
    }

    @Test
    void aMovedBlockIsReportedAsAMove() throws Exception {
        ItemList left = lines("""
                header
                void alpha() {
                    int a = compute(first, second, third);
                    return a + offset;
                }
                middle one
                middle two
                void beta() {
                    call(x, y);
                }
                footer
                """);
        ItemList right = lines("""
                header
                middle one
                middle two
                void beta() {
                    call(x, y);
                }
                void alpha() {
                    int a = compute(first, second, third);
                    return a + offset;
                }
                footer
                """);
        FileContents2 contents = compare(left, right);
        assertEquals(List.of(new MergedRange(1, 4, 1, 0), new MergedRange(10, 9, 6, 9)), contents.ranges());

        // Completed by the detector's callback; the cast is needed because the callback receives a
        // plain Object.
        CompletableFuture<ActionKind> published = new CompletableFuture<>();
        Object session = new Object();
        AsyncMoveDetector detector = new AsyncMoveDetector(kind -> published.complete((ActionKind) kind));
        // detect may already return the moves. Only when it returns none is the asynchronous run
        // started, and its published result awaited for up to 10 seconds.
        ActionKind result = detector.detect(session, contents, MONITOR);
        if (result.getMoves().isEmpty()) {
            detector.runAsync(session);
            result = published.get(10, TimeUnit.SECONDS);
        }

        assertEquals(1, result.getMoves().size());
        ChangeSides move = result.getMoves().getFirst();
        assertEquals(new SourceRange(null, 1, 5), move.left());
        assertEquals(new SourceRange(null, 6, 10), move.right());
    }
}
