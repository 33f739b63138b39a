/*
 * Computes a token-level diff of two document sides and turns it into per-line change lists.
 * compareDocuments tokenizes each side into one concatenated text, finds matching blocks under
 * step and distance limits, and passes them to the inherited compare; it returns null when
 * tokenizing or matching yields null. buildResult rejects pairs whose change ratio is too high and
 * trims blank lines from blocks under the whitespace mode. It then maps blocks to lines,
 * optionally trims common bounds, and fills one change list per line using paired builders.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Performs a token-based diff between two document sides. The tokenized texts are aligned to find matching
 * blocks. These blocks are then mapped to lines and turned into per-line change lists.
 * Whitespace processing and trimming are applied along the way.
 *
 * @see BlockNormalizer
 * @see ChangeListBuilder
 * @see MatchFinder
 * @see DiffResult2
 * @see DocumentSide
 */
public final class TextDiffer extends AbstractDiffAlgorithm {

    private final TokenizerFactory tokenizer;
    private final boolean trim;
    private final boolean eolsRelevant;
    private final WhitespaceIgnoreMode whitespaceIgnoreType;
    /**
     * Read by classifyBlock: thresholdChange bounds the covered-to-total token ratio, and
     * thresholdMinLines bounds the count of blank tokens.
     */
    private final double thresholdChange;
    private final int thresholdMinLines;
    private final int thresholdSmallIdenticalEqual;
    private final int thresholdSmallIdenticalDifferent;
    private final int smallIdenticalNeighbourhoodSize;
    private final int maxComputationSteps;
    private final int searchDistanceThreshold;
    private final int searchDistanceThresholdMinTokens;

    /**
     * Each list is first reduced to one label by combinedKind. Lists are compatible when either is
     * MIXED, or when both carry a label and the labels differ; NONE on either side, or the same
     * label on both sides, is incompatible.
     */
    public static boolean areCompatible(ItemList list1, ItemList list2) {
        final Labels kind1 = combinedKind(list1);
        final Labels kind2 = combinedKind(list2);
        //if either of these is MIXED then everything is OK
        if (kind1 == Labels.MIXED || kind2 == Labels.MIXED) return true;
        //a difference is OK only if both labels are specified and distinct
        return kind1 != Labels.NONE && kind2 != Labels.NONE && kind1 != kind2;
    }

    public TextDiffer(TokenizerFactory tokenizer, WhitespaceIgnoreMode whitespaceIgnoreType, boolean refineBlocks,
                      boolean trim, boolean eolsRelevant, double thresholdChange, int thresholdMinLines, int thresholdSmallIdenticalEqual,
                      int thresholdSmallIdenticalDifferent, int smallIdenticalNeighbourhoodSize, int maxComputationSteps, int searchDistanceThreshold,
                      int searchDistanceThresholdMinTokens) {
        super(refineBlocks, thresholdSmallIdenticalEqual, thresholdSmallIdenticalDifferent, smallIdenticalNeighbourhoodSize);
        this.whitespaceIgnoreType = whitespaceIgnoreType;
        this.tokenizer = tokenizer;
        this.trim = trim;
        this.eolsRelevant = eolsRelevant;
        this.thresholdChange = thresholdChange;
        this.thresholdMinLines = thresholdMinLines;
        // These three values also go to the superclass; in the code shown, the copies here appear
        // only in the consistency error message.
        this.thresholdSmallIdenticalEqual = thresholdSmallIdenticalEqual;
        this.thresholdSmallIdenticalDifferent = thresholdSmallIdenticalDifferent;
        this.smallIdenticalNeighbourhoodSize = smallIdenticalNeighbourhoodSize;
        this.maxComputationSteps = maxComputationSteps;
        this.searchDistanceThreshold = searchDistanceThreshold;
        this.searchDistanceThresholdMinTokens = searchDistanceThresholdMinTokens;
    }

    @Override
    @Nullable
    AlignmentResult compareDocuments(DocumentSide left, DocumentSide right, final Monitor2 monitor) throws CancelledException {
        TokenizedText leftTokenizedText = tokenize(tokenizer, left.lines);
        TokenizedText rightTokenizedText = tokenize(tokenizer, right.lines);
        if (leftTokenizedText == null || rightTokenizedText == null) return null;

        final boolean ignoreAllWhitespaceText = whitespaceIgnoreType == WhitespaceIgnoreMode.all;
        // In all-whitespace mode the filter returns true for whitespace-only token ranges; in
        // every other mode it returns false for every token.
        CharSequencePair pair = new CharSequencePair(leftTokenizedText, rightTokenizedText,
                (text, tokenNo, start, end, other) -> ignoreAllWhitespaceText && WhitespaceUtil.isWhitespaceRange(text, start, end));
        // A null result from MatchFinder is passed on as a null alignment.
        List<DiffChunk> matchingBlocks = MatchFinder.findMatches(pair.sequence(), maxComputationSteps, monitor, searchDistanceThreshold,
                searchDistanceThresholdMinTokens);
        if (matchingBlocks == null) {
            return null;
        } else {
            return compare(matchingBlocks, pair, left.lineCount(), right.lineCount(), ignoreAllWhitespaceText, true, monitor);
        }
    }

    @Override
    @Nullable
    DiffResult2 buildResult(AlignmentResult alignmentResult) {
        final CharSequencePair pair = alignmentResult.getPair();
        List<DiffChunk> blocks = alignmentResult.getBlocks();

        // Give up unless the change ratio of the sides is acceptable
        final boolean ignoreAllWhitespaceText = whitespaceIgnoreType == WhitespaceIgnoreMode.all;
        if (!isAcceptablePair(
                classifyBlock(blocks, pair.left(), true, thresholdChange, thresholdMinLines),
                classifyBlock(blocks, pair.right(), false, thresholdChange, thresholdMinLines))) {
            return null;
        }

        // In leading_and_trailing mode, blank lines are trimmed only at block edges where both
        // sides have nothing but whitespace on that side of the edge; every other mode except none
        // trims them unconditionally.
        if (whitespaceIgnoreType != WhitespaceIgnoreMode.none) {
            final boolean ignoreLeadingAndTrailingOnly = whitespaceIgnoreType == WhitespaceIgnoreMode.leading_and_trailing;
            blocks = trimBlocks(blocks, pair, ignoreLeadingAndTrailingOnly);
        }

        List<DiffChunk> lineBlocks = mapToLineRanges(blocks, pair.left(), pair.right());
        // When trim is set, trimCommonBounds runs both before and after BlockNormalizer.normalize,
        // so the normalized list is trimmed as well.
        if (trim) {
            lineBlocks = trimCommonBounds(lineBlocks, pair.left(), pair.right());
        }
        lineBlocks = BlockNormalizer.normalize(lineBlocks);
        if (trim) {
            lineBlocks = trimCommonBounds(lineBlocks, pair.left(), pair.right());
        }

        final IndexedText leftText = pair.left();
        final IndexedText rightText = pair.right();
        List<ChangeListBuilder> leftChangeListBuilders = new ArrayList<ChangeListBuilder>();
        List<ChangeListBuilder> rightChangeListBuilders = new ArrayList<ChangeListBuilder>();
        List<SelectionRange>[] leftChangeLists = createChangeLists(alignmentResult.getLeftLineCount());
        List<SelectionRange>[] rightChangeLists = createChangeLists(alignmentResult.getRightLineCount());
        DiffChunk lastBlock = null;
        LineTracker leftTracker = new LineTracker(leftText.getText());
        LineTracker rightTracker = new LineTracker(rightText.getText());
        for (DiffChunk block : lineBlocks) {
            // Ordering check: a block may not start before the previous one on the left. An equal
            // left start is tolerated only when the previous block's leftPending is 0 and at least
            // one of the two rightPending values is positive. A violation throws, and the
            // exception carries every setting and both full texts.
            if (lastBlock != null &&
                    block.leftStart() <= lastBlock.leftStart() &&
                    (block.leftStart() != lastBlock.leftStart()
                            || lastBlock.leftPending() != 0
                            || block.rightPending() <= 0 && lastBlock.rightPending() <= 0)) {
                String params = "ignoreAllWhitespaceText=" + ignoreAllWhitespaceText + ";";
                params += "whitespaceIgnoreType=" + whitespaceIgnoreType + ";";
                params += "tokenizer=" + this.tokenizer + ";";
                params += "shift=" + this.refineBlocks + ";";
                params += "trim=" + this.trim + ";";
                params += "eolsRelevant=" + this.eolsRelevant + ";";
                params += "thresholdChange=" + this.thresholdChange + ";";
                params += "thresholdMinLines=" + this.thresholdMinLines + ";";
                params += "thresholdSmallIdenticalEqual=" + this.thresholdSmallIdenticalEqual + ";";
                params += "thresholdSmallIdenticalDifferent=" + this.thresholdSmallIdenticalDifferent + ";";
                params += "smallIdenticalNeighbourhoodSize=" + this.smallIdenticalNeighbourhoodSize + ";";
                params += "maxComputationSteps=" + this.maxComputationSteps + ";";
                params += "searchDistanceThreshold=" + this.searchDistanceThreshold + ";";
                params += "searchDistanceThresholdMinTokens=" + this.searchDistanceThresholdMinTokens + ";";
                throw new ConsistencyException("lastBlock3;" + params,
                        "LEFT\n" + leftText.getText() + "\nRIGHT\n" + rightText.getText() + "\n" + params);
            }
            lastBlock = block;

            final int leftStart = block.leftStart();
            // Block ends are inclusive, so one is added to form exclusive ends; a block covering 3
            // to 5 becomes 3 to 6.
            final int leftEnd = block.leftEnd() + 1;
            final int rightStart = block.rightStart();
            final int rightEnd = block.rightEnd() + 1;

            // Whether line endings count inside the block depends on eolsRelevant and on the
            // block's own text, decided separately for each side.
            final boolean pleaseTreatLeftCodeGaps = containsLineEndingIf(leftStart, leftEnd, eolsRelevant, leftText);
            final boolean pleaseTreatRightCodeGaps = containsLineEndingIf(rightStart, rightEnd, eolsRelevant, rightText);
            ChangeListBuilder leftBuilder = buildChangeLists(
                    leftChangeLists, leftStart, leftEnd,
                    pleaseTreatLeftCodeGaps, leftTracker);
            ChangeListBuilder rightBuilder = buildChangeLists(
                    rightChangeLists, rightStart, rightEnd,
                    pleaseTreatRightCodeGaps, rightTracker);
            leftChangeListBuilders.add(leftBuilder);
            rightChangeListBuilders.add(rightBuilder);
            //now is pairing
            leftBuilder.pairWith(rightBuilder);
        }
        verifyChangeLists(leftChangeLists);
        verifyChangeLists(rightChangeLists);
        return new DiffResult2(
                leftChangeLists, rightChangeLists);
    }

    @Nullable
    private static TokenizedText tokenize(TokenizerFactory factory, ItemList list) {
        List<TokenizedText> partialTexts = new ArrayList<TokenizedText>();
        int limit = DocumentSide.LIMIT;
        for (int i = 0; i < list.size(); i++) {
            TokenizedText partial = factory.create(list.get(i), limit);
            if (partial == null) {
                return null;
            } else {
                partialTexts.add(partial);
                limit -= partial.length();
            }
        }
        return concatenate(partialTexts);
    }

    /**
     * Joins given texts and rebuilds the token offset mapping for the concatenated text.
     *
     * @param parentTexts to concatenate
     * @return result of concatenation
     */
    private static @NotNull TokenizedText concatenate(List<TokenizedText> parentTexts) {
        StringBuilder text = new StringBuilder();

        // The offset builder is sized with the sum of all partial lengths before any entry is
        // added.
        int count = 0;
        for (TokenizedText textDescription : parentTexts) {
            count += textDescription.length();
        }
        OffsetBuilder offsetBuilder = new OffsetBuilder(count);

        // offset holds the start of the current part in the joined text and advances by that
        // part's text length. currentOffset is shared by all mappers, and the first token of each
        // part is always recorded, so it must start exactly where the previous part's last token
        // ended.
        Counter offset = new Counter(0);
        Counter currentOffset = new Counter(0);
        for (TokenizedText textDescription : parentTexts) {
            final String partialText = textDescription.text();
            text.append(partialText);
            final TokenOffsetMapper offsetMapper = new TokenOffsetMapper(offset, currentOffset, offsetBuilder);
            textDescription.visit(offsetMapper);
            offset.add(partialText.length());
        }
        return new TokenizedText(text.toString(), offsetBuilder.build(), null);
    }

    /**
     * Measures how much of one side lies inside the blocks. Every index from a block's start to
     * its end on this side is collected, then compared with token numbers. Tokens are tallied per
     * line: blank ranges only add to emptyLineCount, whitespace is ignored, and every other token
     * adds to its line's size and, when its index was collected, to that line's covered count.
     */
    private static MatchQuality classifyBlock(List<DiffChunk> blocks, IndexedText text, boolean left,
                                              double thresholdChange, int thresholdMinLines) {
        Set<Integer> tokens = new HashSet<Integer>();
        for (DiffChunk block : blocks) {
            int beginLineNo = left ? block.leftStart() : block.rightStart();
            int endLineNo = left ? block.leftEnd() : block.rightEnd();
            if (endLineNo < beginLineNo) continue;
            for (int lineNo = beginLineNo; lineNo <= endLineNo; lineNo++) {
                tokens.add(lineNo);
            }
        }

        TokenizedText tokenizedText = text.getTokenized();
        LineTracker tracker = new LineTracker(text.getText());
        int[] changedCount = new int[text.getLineCount() + 1];
        int[] lineSizes = new int[text.getLineCount() + 1];
        Counter emptyLineCount = new Counter(0);
        tokenizedText.visit(new TokenVisitor() {
            public boolean token(String tokenText, int tokenNo, int start, int end) {
                tracker.advanceTo(text.getStart(tokenNo));
                final int currentLine = tracker.lineIndex;
                if (LineEndingUtil.isBlankRange(tokenText, start, end)) {
                    emptyLineCount.increment();
                } else if (WhitespaceUtil.isWhitespaceRange(tokenText, start, end)) {
                    //do nothing
                } else {
                    lineSizes[currentLine]++;
                    if (tokens.contains(tokenNo)) {
                        changedCount[currentLine]++;
                    }
                }
                return true;
            }
        });
        //skip leading and trailing lines in which every token changed;
        //the last line may also have exactly one unchanged token
        int startLine = 0;
        // Lines where every counted token is covered are dropped from both ends; this includes
        // lines with no counted tokens, since 0 equals 0. The last slot is also dropped when
        // exactly one of its tokens is uncovered.
        while (startLine < changedCount.length &&
                (changedCount[startLine] == lineSizes[startLine] || startLine == changedCount.length - 1 && changedCount[startLine] == lineSizes[startLine] - 1)) {
            startLine++;
        }
        int endLine = changedCount.length - 1;
        while (endLine >= 0 &&
                (changedCount[endLine] == lineSizes[endLine] || endLine == changedCount.length - 1 && changedCount[endLine] == lineSizes[endLine] - 1)) {
            endLine--;
        }
        // Despite its name, unchanged sums all counted tokens, so the ratio is covered over total.
        int changed = 0, unchanged = 0;
        for (int i = startLine; i <= endLine; i++) {
            changed += changedCount[i];
            unchanged += lineSizes[i];
        }
        // 3 covered of 10 counted gives 0.3, which is good when thresholdChange is 0.5. If every
        // line was dropped, 0.0/0.0 is NaN, the comparison is false, and the blank-token count
        // decides.
        if (((double) changed) / ((double) unchanged) < thresholdChange)
            return MatchQuality.good;
        else if (emptyLineCount.get() < thresholdMinLines)
            return MatchQuality.depends_on_counterpart;
        else return MatchQuality.bad;
    }

    /**
     * A good verdict on either side suffices; depends_on_counterpart passes only when the other
     * side gives the same verdict, so depends_on_counterpart paired with bad is rejected.
     */
    private static boolean isAcceptablePair(MatchQuality leftQuality, MatchQuality rightQuality) {
        return (leftQuality == MatchQuality.good) ||
                (rightQuality == MatchQuality.good) ||
                ((leftQuality == MatchQuality.depends_on_counterpart) &&
                        (rightQuality == MatchQuality.depends_on_counterpart));
    }

    /**
     * Blocks that lose all their lines on both sides are dropped; the rest keep their order.
     */
    private static List<DiffChunk> trimBlocks(List<DiffChunk> blocks, CharSequencePair pair, boolean startAndEndOnly) {
        List<DiffChunk> processedBlocks = new ArrayList<DiffChunk>();
        for (DiffChunk block : blocks) {
            DiffChunk processed = splitBlock(block, pair, startAndEndOnly);
            if (processed != null) processedBlocks.add(processed);
        }
        return processedBlocks;
    }

    /**
     * Trims blank lines from the start and end of each side of a block. In edge-only mode, a start
     * is trimmed only if both sides have nothing but whitespace before their first token on its
     * line. An end is trimmed only if both sides have only whitespace after it up to a line
     * ending. Both conditions come from the original edges, before any trimming. Returns null when
     * both sides become empty, the same block when nothing moved, and a new block of the same kind
     * otherwise.
     */
    private static @Nullable DiffChunk splitBlock(DiffChunk block, CharSequencePair pair, boolean startAndEndOnly) {
        int newLeftStart = block.leftStart();
        int newLeftEnd = block.leftEnd();
        IndexedText leftText = pair.left();
        boolean leftWhitespaceBefore = isWhitespaceBefore(block.leftStart(), leftText);
        boolean rightWhitespaceBefore = isWhitespaceBefore(block.rightStart(), pair.right());
        if (!startAndEndOnly || leftWhitespaceBefore && rightWhitespaceBefore) {
            // Trim first pure empty lines
            while (newLeftStart <= newLeftEnd && isBlankLine(leftText, newLeftStart)) {
                newLeftStart++;
            }
        }
        boolean leftWhitespaceAfter = containsLineEnding(block.leftStart(), block.leftEnd(), leftText);
        boolean rightWhitespaceAfter = containsLineEnding(block.rightStart(), block.rightEnd(), pair.right());
        if (!startAndEndOnly || leftWhitespaceAfter && rightWhitespaceAfter) {
            // Trim last pure empty lines
            while (newLeftEnd >= newLeftStart && isBlankLine(leftText, newLeftEnd)) {
                newLeftEnd--;
            }
        }

        int newRightStart = block.rightStart();
        int newRightEnd = block.rightEnd();
        if (!startAndEndOnly || leftWhitespaceBefore && rightWhitespaceBefore) {
            // Trim first pure empty lines
            while (newRightStart <= newRightEnd && isBlankLine(pair.right(), newRightStart)) {
                newRightStart++;
            }
        }
        if (!startAndEndOnly || leftWhitespaceAfter && rightWhitespaceAfter) {
            // Trim last pure empty lines
            while (newRightEnd >= newRightStart && isBlankLine(pair.right(), newRightEnd)) {
                newRightEnd--;
            }
        }

        if (newLeftStart > newLeftEnd && newRightStart > newRightEnd) {
            return null;
        } else if (newLeftStart == block.leftStart()
                && newLeftEnd == block.leftEnd()
                && newRightStart == block.rightStart()
                && newRightEnd == block.rightEnd()) {
            return block;
        } else {
            return new DiffChunk(block.kind(), newLeftStart, newLeftEnd, newRightStart, newRightEnd);
        }
    }

    /**
     * Tests the text between the start of the token's line and the token, found by stepping back
     * from the token start by the value lineStartColumn returns.
     */
    private static boolean isWhitespaceBefore(int tokenNo, IndexedText text) {
        final int tokenStart = text.getStart(tokenNo);
        final int lineStart = lineStartColumn(tokenNo, text);
        return WhitespaceUtil.isWhitespace(text.getText().substring(tokenStart - lineStart, tokenStart));
    }

    /**
     * Tells whether the rest of the line after the region of the specified source contains only whitespace.
     *
     * @param tokenNo1 index of beginning edge of the region
     * @param tokenNo2 index of ending edge of the region
     * @param text1    of the region
     * @return false only if a non-whitespace character follows before the next line ending
     */
    private static boolean containsLineEnding(int tokenNo1, int tokenNo2, IndexedText text1) {
        // Only the later of the two tokens matters. The character at its start is skipped and
        // scanning begins one past it: "a  \n" from 0 gives true, while "ab\n" from 0 gives false
        // at 'b'. A start at the text end or on a newline character also gives true.
        int endLineStart = text1.getStart(Math.max(tokenNo1, tokenNo2));
        String text = text1.getText();
        if (endLineStart < text.length() && !LineEndingUtil.isNewlineChar(text.charAt(endLineStart))) {
            for (int i = endLineStart + 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (LineEndingUtil.isNewlineChar(c)) return true;
                else if (!WhitespaceUtil.isWhitespace(c)) return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns NONE when no item has a label, the shared label when all labeled items agree, and
     * MIXED as soon as two labels differ; unlabeled items never change the result.
     */
    private static Labels combinedKind(ItemList list) {
        Labels kind = Labels.NONE;
        for (int i = 0; i < list.size(); i++) {
            Labels itemKind = LabelResolver.labelOf(list.get(i));
            if (itemKind != Labels.NONE) {
                if (kind != Labels.NONE && kind != itemKind) return Labels.MIXED;
                kind = itemKind;
            }
        }
        return kind;
    }
}
