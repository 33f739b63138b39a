/*
 * Turns raw change chunks between two documents into the aligned, grouped blocks that a diff
 * result is built from. The public compare hands both sides to the subclass's compareDocuments
 * and, when that yields an alignment, passes it to buildResult. The protected compare pipeline
 * does the following in order: it optionally refines blocks and coalesces nearby ones, maps each
 * chunk into canonical coordinates while splitting it by line kind, and records element-level
 * canonical and whitespace differences in the unchanged stretches. It then merges blank-only
 * blocks and groups contiguous ones. Static helpers map line ranges to character offsets, trim
 * shared characters from chunk edges and spread offset ranges into per-line column changes through
 * a LineTracker.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDiffAlgorithm implements AlignmentStrategy {
    private static final Logger log = LoggerFactory.getLogger("sc.filecompare");
    /**
     * Whether the protected compare runs the BlockNormalizer refinement step before coalescing.
     */
    protected final boolean refineBlocks;
    /**
     * Used by shouldCoalesce: a gap is filled only when a side's counted unchanged lines stay
     * below this value.
     */
    private final int threshold;
    /**
     * Used by shouldCoalesce: the counted changed lines on a side must exceed this value before a
     * gap is filled.
     */
    private final int nearbyLimit;
    /**
     * Half-width of the window around a gap's middle line in shouldCoalesce; zero makes
     * coalesceBlocks return its input untouched.
     */
    private final int coalesceDistance;

    /**
     * Subclasses align the two sides here; returning null makes compare return null without
     * calling buildResult.
     */
    @Nullable
    abstract AlignmentResult compareDocuments(DocumentSide a, DocumentSide b, Monitor2 monitor)
        throws CancelledException;

    @Nullable
    abstract DiffResult2 buildResult(AlignmentResult alignmentResult);

    /**
     * Final, so every subclass goes through the same two steps; a CancelledException from
     * compareDocuments propagates out of this method.
     */
    @Override
    @Nullable
    public final DiffResult2 compare(@NotNull DocumentSide a, @NotNull DocumentSide b,
        @NotNull Monitor2 monitor) throws CancelledException {
        AlignmentResult alignmentResult = compareDocuments(a, b, monitor);
        return alignmentResult != null
            ? buildResult(alignmentResult)
            : null;
    }

    protected static List mapToLineRanges(List changedCursors, IndexedText doc1, IndexedText doc2) {
        List result = new ArrayList();
        Iterator iterator = changedCursors.iterator();

        while(iterator.hasNext()) {
            DiffChunk cursors = (DiffChunk)iterator.next();
            int tokenIndex1 = cursors.firstStart();
            int tokenEnd1 = cursors.firstEnd();
            int tokenIndex2 = cursors.secondStart();
            int tokenEnd2 = cursors.secondEnd();
            int newTokenIndex1 = doc1.lineStart(tokenIndex1);
            int newTokenIndex1End = tokenEnd1 >= tokenIndex1 ? doc1.lineEnd(tokenEnd1) - 1 : newTokenIndex1 - 1;
            int newTokenIndex2 = doc2.lineStart(tokenIndex2);
            int newTokenIndex2End = tokenEnd2 >= tokenIndex2 ? doc2.lineEnd(tokenEnd2) - 1 : newTokenIndex2 - 1;
            result.add(new DiffChunk(cursors.kind(), newTokenIndex1, newTokenIndex1End, newTokenIndex2,
                newTokenIndex2End));
        }

        return result;
    }

    /**
     * Works on inclusive character offsets. It strips characters that match at the back of both
     * sides, then at the front, and stops at the first mismatch or at a newline character, so
     * trimming never crosses a line break. A chunk that becomes empty on both sides is dropped; an
     * unchanged chunk is kept as the same object. Example: 'abc' against 'axc' over offsets 0..2
     * trims to 1..1 on both sides.
     */
    protected static List trimCommonBounds(List changedCursors, IndexedText doc1, IndexedText doc2) {
        List result = new ArrayList();
        Iterator iterator = changedCursors.iterator();

        while(true) {
            while(iterator.hasNext()) {
                DiffChunk cursors = (DiffChunk)iterator.next();
                int start1 = cursors.firstStart();
                int end1 = cursors.firstEnd();
                int start2 = cursors.secondStart();
                int end2 = cursors.secondEnd();
                String text1 = doc1.text();
                String text2 = doc2.text();

                // Back-trim: when the char before end1 is a surrogate per Strings.isSurrogateAt,
                // the pair ending at end1 is compared as one code point and both ends step back by
                // two. A pair on one side only stops the trimming.
                while(start1 <= end1 && start2 <= end2) {
                    if (end1 < start1 + 1 || !Strings.isSurrogateAt(text1, end1 - 1)) {
                        char c1 = text1.charAt(end1);
                        if (c1 != text2.charAt(end2) || LineEndingUtil.isNewlineChar(c1)){
                            break;
                        }

                        --end1;
                        --end2;
                    }else{
                        if (end2 < start2 + 1 || !Strings.isSurrogateAt(text2, end2 - 1) || text1.codePointAt(end1 - 1) != text2.codePointAt(end2 - 1)) {
                            break;
                        }

                        end1 -= 2;
                        end2 -= 2;
                    }
                }

                // Front-trim treats a surrogate at the start as the first half of a pair, compares
                // whole code points and advances by two, so a pair is never split.
                while(start1 <= end1 && start2 <= end2) {
                    if (start1 <= end1 - 1 && Strings.isSurrogateAt(text1, start1)) {
                        if (start2 <= end2 - 1 && Strings.isSurrogateAt(text2, start2) && text1.codePointAt(start1) == text2.codePointAt(start2)) {
                            start1 += 2;
                            start2 += 2;
                            continue;
                        }
                        break;
                    }

                    char c1 = text1.charAt(start1);
                    if (c1 != text2.charAt(start2) || LineEndingUtil.isNewlineChar(c1)) {
                        break;
                    }

                    ++start1;
                    ++start2;
                }

                // A changed bound means the chunk shrank; if both sides emptied, the chunk matched
                // entirely and continue skips adding it.
                if (start1 != cursors.firstStart() || end1 != cursors.firstEnd() || start2 != cursors.secondStart() || end2 != cursors.secondEnd()) {
                    if (end1 < start1 && end2 < start2) {
                        continue;
                    }

                    cursors = new DiffChunk(cursors.kind(), start1, end1, start2, end2);
                }

                result.add(cursors);
            }

            return result;
        }
    }

    /**
     * True when the range from lineStart to lineEnd of the line holds only whitespace per
     * WhitespaceUtil; isWhitespaceOnly uses this for every line of a block.
     */
    protected static boolean isBlankLine(IndexedText doc, int line) {
        int startOffset = doc.lineStart(line);
        int endOffset = doc.lineEnd(line);
        return WhitespaceUtil.isWhitespaceRange(doc.text(), startOffset, endOffset);
    }

    /**
     * Counts characters from offset doc.lineStart(tokenIndex) back to the nearest preceding CR or
     * LF, or to offset 0. Zero means that offset directly follows a line break or is the text
     * start; extendBlock shifts blocks until this reaches zero.
     */
    protected static int lineStartColumn(int tokenIndex, IndexedText doc) {
        int result = 0;
        int tokenStartOffset = doc.lineStart(tokenIndex);

        for(CharSequence text = doc.text(); tokenStartOffset > 0; --tokenStartOffset) {
            char c = text.charAt(tokenStartOffset - 1);
            if (c == '\r' || c == '\n') {
                break;
            }

            ++result;
        }

        return result;
    }

    /**
     * Skips the scan when condition is false; otherwise reports whether [tokenStart, tokenEnd)
     * holds a newline character.
     */
    protected static boolean containsLineEndingIf(int tokenStart, int tokenEnd, boolean condition, IndexedText doc) {
        return !condition ? false : containsLineEnding(tokenStart, tokenEnd, doc);
    }

    protected static ChangeListBuilder buildChangeLists(List[] changes, int tokenStart, int tokenEnd,
        boolean first, LineTracker lineTracker) {
        ChangeListBuilder result = new ChangeListBuilder();
        SelectionRange change;
        int columnIndex;
        // An empty range becomes a zero-width change at tokenStart's position.
        if (tokenStart >= tokenEnd) {
            lineTracker.advanceTo(tokenStart);
            int lineIndex = lineTracker.lineIndex;
            columnIndex = lineTracker.columnIndex;
            // At the end of the text at column 0, the position goes to the previous line when no
            // new line actually began there or when the new index would fall outside the array.
            // The mark then sits at that line's end, at column previousLineLength.
            if (lineTracker.columnIndex == 0 && lineIndex > 0 && lineTracker.atEnd) {
                if (!lineTracker.atLineStart || lineIndex == changes.length) {
                    --lineIndex;
                    columnIndex = lineTracker.previousLineLength;
                }
            }

            change = result.newChange(columnIndex, columnIndex, lineIndex, first);
            changes[lineIndex].add(change);
        } else {
            int currentLineIndex = -1;
            int currentColumnStart = -1;
            int currentColumnEnd = -1;

            for (int offset = tokenStart; offset < tokenEnd; ++offset) {
                    lineTracker.advanceTo(offset);
                    int lineIndex = lineTracker.lineIndex;
                    columnIndex = lineTracker.columnIndex;
                    if (currentLineIndex == -1) {
                        currentLineIndex = lineIndex;
                        currentColumnStart = columnIndex;
                        currentColumnEnd = columnIndex;
                    }

                    // On a line change, the run collected so far is flushed; column ends are
                    // exclusive, hence the +1.
                    if (currentLineIndex != -1 && currentLineIndex != lineIndex) {
                        change = result.newChange(currentColumnStart, currentColumnEnd + 1, currentLineIndex, first);
                        changes[currentLineIndex].add(change);
                        currentLineIndex = lineIndex;
                        currentColumnStart = columnIndex;
                    }

                    currentColumnEnd = columnIndex;
                }

            // Flushes the last line's run; here tokenStart < tokenEnd, so the loop ran at least
            // once and currentLineIndex is set.
            if (currentLineIndex != -1) {
                change = result.newChange(currentColumnStart, currentColumnEnd + 1, currentLineIndex, first);
                changes[currentLineIndex].add(change);
            }
        }

        return result;
    }

    /**
     * Allocates count independent empty lists, so buildChangeLists can add to any index below
     * count without null checks.
     */
    @NotNull
    protected static List[] createChangeLists(int count) {
        ArrayList[] lists = new ArrayList[count];

        for(int i = 0; i < lists.length; ++i) {
            lists[i] = new ArrayList();
        }

        return lists;
    }

    /**
     * Asserts that every change stored in changes[k] reports side() equal to k. The check sits in
     * the loop's update clause, so it runs after each element is read.
     */
    protected static void verifyChangeLists(List[] changes) {
        for(int side = 0; side < changes.length; ++side) {
            SelectionRange change;
            for(Iterator iterator = changes[side].iterator(); iterator.hasNext(); Check.isTrue(change.side() == side)) {
                change = (SelectionRange)iterator.next();
            }
        }
    }

    /**
     * maxGap is stored as nearbyLimit and distance as coalesceDistance; all four values stay fixed
     * for the instance.
     */
    protected AbstractDiffAlgorithm(boolean refineBlocks, int threshold, int maxGap, int distance) {
        super();
        this.refineBlocks = refineBlocks;
        this.threshold = threshold;
        this.nearbyLimit = maxGap;
        this.coalesceDistance = distance;
    }

    /**
     * Each step consumes the previous step's list. The order is refinement, coalescing, then
     * refineAndAlign, which also fills canonical with one canonical-coordinate chunk per surviving
     * input chunk, then merging of blank-only blocks, then grouping. The AlignmentResult gets
     * canonical, the grouped list and the context sizes.
     */
    @NotNull
    protected AlignmentResult compare(List changedCursors, CharSequencePair sequences, int contextBefore,
        int contextAfter, boolean isRange1, boolean isRange2, @NotNull Monitor2 monitor)
        throws CancelledException {
        List refined;
        ArrayList canonical;
        List aligned;
        List groups;
        refined = changedCursors;
        if (refineBlocks) {
            // Candidate placements are judged by DEFAULT first, then LineBoundaryComparator, with
            // FALLBACK as the chain's last link.
            BlockComparator comparator = BlockComparator.chain(BlockComparator.chain(BlockComparator.DEFAULT,
                new LineBoundaryComparator(sequences)), BlockComparator.FALLBACK);
            BlockNormalizer blockNormalizer = new BlockNormalizer(sequences.sequence(), comparator, monitor);
            refined = blockNormalizer.refine(changedCursors);
        }

        // prepare runs before and after coalescing, so both the list coalesceBlocks reads and the
        // list it returns, including any inserted gap blocks, pass through it.
        refined = BlockNormalizer.prepare(refined);
        refined = coalesceBlocks(refined, sequences.firstLength(), sequences.secondLength());
        refined = BlockNormalizer.prepare(refined);
        canonical = new ArrayList(refined.size());
        aligned = groupBlocks(mergeAdjacentBlocks(refineAndAlign(refined, sequences, isRange1, isRange2, canonical),
                 sequences), sequences);
        groups = aligned;
        return new AlignmentResult(sequences, canonical, groups, contextBefore, contextAfter);
    }

    /**
     * Fills the gap between consecutive chunks with a 'different' block when shouldCoalesce judges
     * the surrounding changes dense enough. aligned holds everything emitted so far. nearbyChanged
     * starts as a copy of the input and loses its head after each chunk, so on step i it holds
     * chunks i onward. Example: a previous chunk ending at 4 on both sides and chunk i starting at
     * 7 and 8 give a gap block 5..6 against 5..7.
     */
    private List coalesceBlocks(List changedCursors, int len1, int len2) {
        if (coalesceDistance == 0) {
            return changedCursors;
        }
        List result = new ArrayList();
        List aligned = new ArrayList();
        List nearbyChanged = new ArrayList(changedCursors);
        int changedSize = changedCursors.size();

        for(int i = 0; i < changedSize; ++i) {
            DiffChunk change = (DiffChunk)changedCursors.get(i);
            if (i >= 1 && shouldCoalesce(aligned, nearbyChanged, len1, len2, threshold, nearbyLimit, coalesceDistance)) {
                int startChange = ((DiffChunk)changedCursors.get(i-1)).firstEnd() + 1;
                int endChange = change.firstStart() - 1;
                int startChange2 = ((DiffChunk)changedCursors.get(i-1)).secondEnd() + 1;
                int endChange2 = change.secondStart() - 1;
                // createDifferentBlock returns null for a gap that is empty on both sides or
                // reaches past a document, so touching chunks get nothing inserted.
                DiffChunk block = createDifferentBlock(startChange, endChange, startChange2, endChange2, len1, len2);
                if (block != null) {
                    result.add(block);
                    aligned.add(block);
                }
            }

            result.add(change);
            aligned.add(change);
            // Removed only after the chunk is emitted, so the next shouldCoalesce call sees the
            // following chunk at the head.
            nearbyChanged.removeFirst();
        }

        return result;
    }

    /**
     * Walks chunks in native index order, alternating between the unchanged stretch before a chunk
     * and the chunk itself. Each stretch goes to addAlignedBlocks. Each chunk is converted through
     * firstCanonical and secondCanonical, stored in canonical and split by splitBlock. The start
     * variables carry one past the previous chunk, and a final call covers the stretch after the
     * last chunk up to each sequence's length.
     */
    private static List refineAndAlign(List changedCursors, CharSequencePair sequences, boolean isRange1, boolean isRange2, List canonical) {
        List changed = new ArrayList();
        int canonicalStart1 = 0;
        int canonicalStart2 = 0;
        int nativeStart1 = 0;
        int nativeStart2 = 0;

        for (DiffChunk cursors : (List<DiffChunk>) changedCursors) {
            int nativeEnd1 = cursors.firstStart();
            int nativeEnd2 = cursors.secondStart();
            int canonicalEnd1 = sequences.firstCanonical(nativeEnd1);
            int canonicalEnd2 = sequences.secondCanonical(nativeEnd2);
            addAlignedBlocks(canonicalStart1, nativeStart1, nativeEnd1, canonicalStart2, nativeStart2, nativeEnd2,
                    sequences, isRange2, changed);
            int blockEnd1 = cursors.firstEnd();
            int blockEnd2 = cursors.secondEnd();
            // An empty native side maps to an empty canonical side that ends just before its
            // canonical start, e.g. start 12 gives 12..11.
            int canonicalBlockEnd1 = nativeEnd1 <= blockEnd1 ? sequences.firstCanonical(blockEnd1) : canonicalEnd1 - 1;
            int canonicalBlockEnd2 = nativeEnd2 <= blockEnd2 ? sequences.secondCanonical(blockEnd2) : canonicalEnd2 - 1;
            DiffChunk canonicalChange = new DiffChunk(cursors.kind(), canonicalEnd1, canonicalBlockEnd1, canonicalEnd2,
                    canonicalBlockEnd2);
            canonical.add(canonicalChange);
            changed.addAll(splitBlock(canonicalChange, sequences, isRange1));
            canonicalStart1 = canonicalBlockEnd1 + 1;
            canonicalStart2 = canonicalBlockEnd2 + 1;
            nativeStart1 = blockEnd1 + 1;
            nativeStart2 = blockEnd2 + 1;
        }

        addAlignedBlocks(canonicalStart1, nativeStart1, sequences.firstLength(), canonicalStart2, nativeStart2, sequences.secondLength(),
                sequences, isRange2, changed);
        return changed;
    }

    /**
     * Rejects negative starts, ranges empty on both sides and ends at or past a length; a range
     * empty on one side only is still returned.
     */
    @Nullable
    private static DiffChunk createDifferentBlock(int start1, int end1, int start2, int end2, int len1, int len2) {
        if (start1 < 0 || start2 < 0 || end1 < start1 && end2 < start2) {
            return null;
        }
        if (end1 >= len1 || end2 >= len2) {
            return null;
        }
        return new DiffChunk("different", start1, end1, start2, end2);
    }

    /**
     * Cuts a changed block into consecutive runs whose lines share one TextTokenType, so
     * whitespace-only and blank stretches are reported apart from content. Each step takes the
     * type from both sides' current lines, preferring the non-content one, and finds the matching
     * run on each side with findIndexOfType. Whitespace runs go through addWhitespaceBlock; the
     * others become 'different' parts. Once a side is exhausted, its type comes from the other
     * side.
     */
    private static List splitBlock(DiffChunk block, CharSequencePair sequences, boolean assertBoundaries) {
        List result = new ArrayList();
        int start1 = block.firstStart();
        int end1 = block.firstEnd();
        int start2 = block.secondStart();
        int end2 = block.secondEnd();
        IndexedText doc1 = sequences.first();
        IndexedText doc2 = sequences.second();
        int curEnd1;
        int curEndp1 = start1;
        int curEnd2;
        int curEndp2 = start2;
        int contentLines1 = 0;
        int contentLines2 = 0;

        while(true) {
            if (curEndp1 > end1 && curEndp2 > end2) {
                // Check requires at least one part, so callers must not pass a block that is empty
                // on both sides.
                Check.isTrue(result.size() >= 1);
                DiffChunk first = (DiffChunk)result.getFirst();
                DiffChunk last = (DiffChunk)result.getLast();
                if (assertBoundaries) {
                    Check.isTrue(first.firstStart() == start1 && first.secondStart() == start2);
                    Check.isTrue(last.firstEnd() == end1 && last.secondEnd() == end2);
                }

                Check.isTrue(last.firstEnd() >= last.firstStart() - 1 && last.secondEnd() >= last.secondStart() - 1);
                // only split if both sides end up with the same number of content parts
                return contentLines1 == contentLines2 ? result : Collections.singletonList(block);
            }

            TextTokenType type1 = curEndp1 <= end1 ? classifyLine(doc1, curEndp1) :
                    classifyLine(doc2, curEndp2);
            TextTokenType type2 = curEndp2 <= end2 ? classifyLine(doc2, curEndp2) :
                    classifyLine(doc1, curEndp1);
            TextTokenType tokenType = type1 == TextTokenType.content ? type2 : type1;
            curEnd1 = findIndexOfType(curEndp1, end1, doc1, tokenType);
            curEnd2 = findIndexOfType(curEndp2, end2, doc2, tokenType);
            // At least one side must advance; otherwise the loop would never reach its exit.
            Check.isTrue(curEnd1 >= curEndp1 || curEnd2 >= curEndp2);
            if (tokenType == TextTokenType.whitespace) {
                addWhitespaceBlock(curEndp1, curEnd1, curEndp2, curEnd2, sequences, result);
            } else {
                DiffChunk part = new DiffChunk("different", curEndp1, curEnd1, curEndp2, curEnd2);
                result.add(part);
                // Only content parts that actually cover lines are counted, per side.
                if (tokenType == TextTokenType.content) {
                    contentLines1 += part.firstCount() >= 1 ? 1 : 0;
                    contentLines2 += part.secondCount() >= 1 ? 1 : 0;
                }
            }

            // Clamped so an exhausted side stays at exactly end + 1, which the exit test compares
            // against.
            curEndp1 = Math.min(curEnd1 + 1, end1 + 1);
            curEndp2 = Math.min(curEnd2 + 1, end2 + 1);
        }
    }

    /**
     * Visits lines from startIndex to endIndex and classifies each by its character range.
     * Matching lines are recorded in the counter, which starts at startIndex - 1; a mismatch makes
     * the callback return false. splitBlock uses the counter's result as the inclusive end of the
     * run on this side.
     */
    private static int findIndexOfType(int startIndex, int endIndex, IndexedText doc, TextTokenType tokenType) {
        Counter i = new Counter(startIndex - 1);
        doc.lines().forEachLine(startIndex, endIndex + 1, (text, value, startOffset, endOffset) -> {
            TextTokenType lineType = classifyRange(text, startOffset, endOffset);
            if (lineType == tokenType) {
                i.record(value);
                return true;
            } else {
                return false;
            }
        });
        return i.result();
    }

    private static TextTokenType classifyLine(IndexedText doc, int line) {
        return classifyRange(doc.text(), doc.lineStart(line), doc.lineEnd(line));
    }

    /**
     * Whitespace is tested first, so a range that passes both the WhitespaceUtil and the
     * LineEndingUtil test counts as whitespace; a range that passes neither is content.
     */
    private static TextTokenType classifyRange(String text, int startOffset, int endOffset) {
        return WhitespaceUtil.isWhitespaceRange(text, startOffset, endOffset) ? TextTokenType.whitespace :
                (LineEndingUtil.isBlankRange(text, startOffset, endOffset) ? TextTokenType.lineEnding : TextTokenType.content);
    }

    /**
     * Handles an unchanged native stretch, which must be equally long on both sides. The loop runs
     * count + 1 times. Each pass, when the flag is set, emits whitespace differences for the
     * canonical elements between consecutive native positions, and every pass except the last
     * compares the canonical elements at those positions. Example: native 3..5 compares positions
     * 3 and 4, and the last pass only covers the canonical gap before position 5.
     */
    private static void addAlignedBlocks(int canonicalStart1, int nativeStart1, int nativeEnd1, int canonicalStart2, int nativeStart2, int nativeEnd2,
        CharSequencePair sequences, boolean trailingBlankLines, List canonicalChanges) {
        int count = nativeEnd1 - nativeStart1;
        Check.isTrue(count == nativeEnd2 - nativeStart2);

        for(int i = 0; i <= count; ++i) {
            int canonicalEnd1 = sequences.firstCanonical(nativeStart1);
            int canonicalEnd2 = sequences.secondCanonical(nativeStart2);
            boolean addWhitespace = trailingBlankLines;
            if (addWhitespace) {
                addWhitespaceBlock(canonicalStart1, canonicalEnd1 - 1, canonicalStart2, canonicalEnd2 - 1, sequences,
                    canonicalChanges);
            }

            if (i < count) {
                addCanonicalBlock(canonicalEnd1, canonicalEnd2, sequences, canonicalChanges);
            }

            canonicalStart1 = canonicalEnd1 + 1;
            canonicalStart2 = canonicalEnd2 + 1;
            ++nativeStart1;
            ++nativeStart2;
        }

    }

    /**
     * Records a one-element 'canonical' chunk when the elements at the two canonical indices
     * differ; equal elements add nothing.
     */
    private static void addCanonicalBlock(int startIndex1, int startIndex2, CharSequencePair sequences, List canonicalChanges) {
        int ch1 = sequences.firstAt(startIndex1);
        int ch2 = sequences.secondAt(startIndex2);
        if (ch1 != ch2) {
            DiffChunk canonicalChange = new DiffChunk("canonical", startIndex1, startIndex1, startIndex2, startIndex2);
            canonicalChanges.add(canonicalChange);
        }

    }

    /**
     * Strips the longest equal prefix and then the equal suffix of the two canonical ranges, and
     * records what remains as one 'whitespace' chunk if either side is non-empty. The suffix scan
     * stops at the prefix ends, so no element is matched twice. Example: ranges 10..12 and 20..22
     * that match at both ends leave 11..11 against 21..21.
     */
    private static void addWhitespaceBlock(int startIndex1, int endIndex1, int startIndex2, int endIndex2, CharSequencePair sequences, List canonicalChanges) {
        int i = startIndex1;

        int j;
        for(j = startIndex2; i <= endIndex1 && j <= endIndex2; ++j) {
            int ch1 = sequences.firstAt(i);
            int ch2 = sequences.secondAt(j);
            if (ch1 != ch2) {
                break;
            }

            ++i;
        }

        int k;
        int l = endIndex2;
        for(k = endIndex1; k >= i && l >= j; --l) {
            int ch1 = sequences.firstAt(k);
            int ch2 = sequences.secondAt(l);
            if (ch1 != ch2) {
                break;
            }

            --k;
        }

        if (k >= i || l >= j) {
            DiffChunk canonicalChange = new DiffChunk("whitespace", i, k, j, l);
            canonicalChanges.add(canonicalChange);
        }
    }

    /**
     * Folds a block that is blank on every line of both sides into the preceding result block when
     * it starts right after it on both sides; the merged block keeps the earlier block's kind. The
     * first block is always kept as it is. Example: 3..4/5..6 followed by blank 5..5/7..7 becomes
     * 3..5/5..7.
     */
    private static List mergeAdjacentBlocks(List changedCursors, CharSequencePair sequences) {
        List result = new ArrayList();

        int start1;
        int start2;
        for (DiffChunk block : (List<DiffChunk>) changedCursors) {
            start1 = block.firstStart();
            start2 = block.secondStart();
            if (result.isEmpty() || !isWhitespaceOnly(block, sequences)) {
                result.add(block);
                continue;
            }

            DiffChunk lastBlock = (DiffChunk)result.getLast();
            if (lastBlock.firstEnd() + 1 == start1 && lastBlock.secondEnd() + 1 == start2) {
                result.removeLast();
                result.add(new DiffChunk(lastBlock.kind(), lastBlock.firstStart(), block.firstEnd(),
                        lastBlock.secondStart(), block.secondEnd()));
            } else {
                result.add(block);
            }
        }

        return result;
    }

    /**
     * Sides with no lines pass trivially, so a block that is empty on both sides counts as
     * whitespace-only.
     */
    private static boolean isWhitespaceOnly(DiffChunk block, CharSequencePair sequences) {
        IndexedText doc1 = sequences.first();

        for(int line = block.firstStart(); line <= block.firstEnd(); ++line) {
            if (!isBlankLine(doc1, line)) {
                return false;
            }
        }

        IndexedText doc2 = sequences.second();

        for(int line = block.secondStart(); line <= block.secondEnd(); ++line) {
            if (!isBlankLine(doc2, line)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects runs of blocks that follow each other directly on both sides; current tracks the
     * run's combined extent with the first block's kind. Each run goes to flushGroup, which emits
     * either one extended block or the run's parts. Empty input ends with flushGroup(null, empty
     * list) and yields an empty result.
     */
    private static List groupBlocks(List changedCursors, CharSequencePair sequences) {
        ArrayList result = new ArrayList();
        List group = new ArrayList();
        DiffChunk current = null;

        for (DiffChunk block : (List<DiffChunk>) changedCursors) {
            // group and current are empty together; the final flush relies on this.
            Check.isTrue(group.isEmpty() == (current == null));
            int start1 = block.firstStart();
            int start2 = block.secondStart();
            if (current == null) {
                group.add(block);
                current = block;
            } else if (current.firstEnd() + 1 == start1 && current.secondEnd() + 1 == start2) {
                group.add(block);
                current = new DiffChunk(current.kind(), current.firstStart(), block.firstEnd(),
                        current.secondStart(), block.secondEnd());
            } else {
                flushGroup(current, group, result, sequences);
                current = block;
                group.clear();
                group.add(block);
            }
        }

        flushGroup(current, group, result, sequences);
        return result;
    }

    /**
     * Tries to shift the run's combined extent via extendBlock, bounded by the last block already
     * emitted. On success the whole run becomes that one block; otherwise its parts go out
     * unchanged.
     */
    private static void flushGroup(@Nullable DiffChunk group, List groupBlocks, List result,
        CharSequencePair sequences) {
        if (group == null) {
            result.addAll(groupBlocks);
            return;
        }
        DiffChunk extended = extendBlock(group, result.size() > 0 ? (DiffChunk)result.getLast() : null, sequences);
        if (extended != null) {
            result.add(extended);
        } else {
            result.addAll(groupBlocks);
        }
    }

    /**
     * Moves each side of the block up one position at a time, keeping its length, while three
     * things hold: lineStartColumn of its start is non-zero, the start stays past the previous
     * emitted block, and the comparator reports the element above equal to the block's last
     * element. The moved block is returned only when both sides reach column 0; otherwise the
     * result is null. Example: with the previous block ending at 2, a start of 5 can move to 4 and
     * then 3, but no further.
     */
    @Nullable
    private static DiffChunk extendBlock(DiffChunk currentBlock, @Nullable DiffChunk lastBlock,
        CharSequencePair sequences) {
        TextComparator comparator = sequences.comparator();
        IndexedText doc1 = sequences.first();
        IndexedText doc2 = sequences.second();
        // Without a previous block, -2 turns the minimum-start test into curStart <= -1, which
        // non-negative starts never meet.
        int minStart1 = lastBlock != null ? lastBlock.firstEnd() : -2;
        int minStart2 = lastBlock != null ? lastBlock.secondEnd() : -2;
        int curStart1 = currentBlock.firstStart();
        int curStart2 = currentBlock.secondStart();
        int curEnd1 = currentBlock.firstEnd();
        int curEnd2 = currentBlock.secondEnd();

        // shift the block upwards while it does not start at a line start and the shifted lines are equal
        int startColumn1;
        while(true) {
            startColumn1 = lineStartColumn(curStart1, doc1);
            // For an empty side (curStart > curEnd) the equality test is skipped, so only the
            // column and the minimum start stop the shift.
            if (startColumn1 == 0 || curStart1 <= minStart1 + 1 || curStart1 <= curEnd1 && !comparator.linesEqualFirst(curStart1 - 1, curEnd1)) {
                break;
            }
            --curStart1;
            --curEnd1;
        }

        int startColumn2;
        while(true) {
            startColumn2 = lineStartColumn(curStart2, doc2);
            if (startColumn2 == 0 || curStart2 <= minStart2 + 1 || curStart2 <= curEnd2 && !comparator.linesEqualSecond(curStart2 - 1, curEnd2)) {
                break;
            }
            --curStart2;
            --curEnd2;
        }

        if (startColumn1 <= 0 && startColumn2 <= 0) {
            return new DiffChunk(currentBlock.kind(), curStart1, curEnd1, curStart2, curEnd2);
        }
        return null;
    }

    /**
     * Scans the half-open range [start, end); equal bounds yield false.
     */
    private static boolean containsLineEnding(int start, int end, IndexedText doc) {
        if (start > end) {
            return false;
        }
        CharSequence text = doc.text();
        for(int i = start; i < end; ++i) {
            if (LineEndingUtil.isNewlineChar(text.charAt(i))) {
                return true;
            }
        }

        return false;
    }


    /**
     * Decides whether the gap between the last emitted block and the next input chunk should be
     * filled. i and j are each side's gap start plus gap end, so halving them gives the middle
     * line, and the window extends distance lines around it. The method adds up the changed lines
     * of blocks reaching into the window, the unchanged lines between them clipped to the window,
     * and the gap itself. It returns true when some unchanged line exists and, on either side, the
     * unchanged lines stay below threshold while the changed lines exceed nearbyLimit.
     */
    private static boolean shouldCoalesce(List aligned, List nearbyChanged, int len1, int len2, int threshold, int nearbyLimit, int distance) {
        int changedLines1 = 0;
        int changedLines2 = 0;
        int unchangedLines1 = 0;
        int unchangedLines2 = 0;
        // Example: a last block ending at 4 and a next chunk starting at 7 give i = 5 + 6 = 11, so
        // the middle is 5, and with distance 2 the window on side 1 is 3..8.
        int i = (aligned.size() > 0 ? ((DiffChunk)aligned.getLast()).firstEnd() + 1 : 0) + (nearbyChanged.size() > 0 ? ((DiffChunk)nearbyChanged.getFirst()).firstStart() - 1 : len1 - 1);
        int j = (aligned.size() > 0 ? ((DiffChunk)aligned.getLast()).secondEnd() + 1 : 0) + (nearbyChanged.size() > 0 ? ((DiffChunk)nearbyChanged.getFirst()).secondStart() - 1 : len2 - 1);
        int lineMid1 = i / 2;
        int startGapLine1 = lineMid1 - distance;
        int endGapLine1 = (i % 2 == 0 ? i / 2 : i / 2 + 1) + distance;
        int lineMid2 = j / 2;
        int startGapLine2 = lineMid2 - distance;
        int endGapLine2 = (j % 2 == 0 ? j / 2 : j / 2 + 1) + distance;

        DiffChunk block;
        // Walks the emitted blocks backwards from the gap and stops at a block that ends before
        // the window or that starts at or before the window's first line.
        for(int index = aligned.size() - 1; index >= 0; --index) {
            block = (DiffChunk)aligned.get(index);
            if (index < aligned.size() - 1) {
                DiffChunk nextBlock1 = (DiffChunk)aligned.get(index + 1);
                unchangedLines1 += nextBlock1.firstStart() - Math.max(block.firstEnd() + 1, startGapLine1);
                unchangedLines2 += nextBlock1.secondStart() - Math.max(block.secondEnd() + 1, startGapLine2);
            }

            if (block.firstEnd() < startGapLine1 || block.secondEnd() < startGapLine2) {
                break;
            }

            changedLines1 += block.firstCount();
            changedLines2 += block.secondCount();
            if (block.firstStart() <= startGapLine1 || block.secondStart() <= startGapLine2) {
                break;
            }
        }

        // Counts the gap lines: the whole document when both lists are empty; at a document end,
        // the lines before the next chunk or after the last block, but only if that neighbour has
        // lines on both sides; otherwise the lines strictly between them, e.g. 7 - 1 - 4 - 1 + 1 =
        // 2.
        if (aligned.isEmpty()) {
            if (nearbyChanged.isEmpty()) {
                unchangedLines1 += len1;
                unchangedLines2 += len2;
            } else {
                DiffChunk nextBlock2 = (DiffChunk)nearbyChanged.getFirst();
                if (nextBlock2.firstCount() > 0 && nextBlock2.secondCount() > 0) {
                    unchangedLines1 += nextBlock2.firstStart() - 1 + 1;
                    unchangedLines2 += nextBlock2.secondStart() - 1 + 1;
                }
            }
        } else if (nearbyChanged.isEmpty()) {
            block = (DiffChunk)aligned.getLast();
            if (block.firstCount() > 0 && block.secondCount() > 0) {
                unchangedLines1 += len1 - block.firstEnd() - 1;
                unchangedLines2 += len2 - block.secondEnd() - 1;
            }
        } else {
            block = (DiffChunk)aligned.getLast();
            DiffChunk nextBlock3 = (DiffChunk)nearbyChanged.getFirst();
            unchangedLines1 += nextBlock3.firstStart() - 1 - block.firstEnd() - 1 + 1;
            unchangedLines2 += nextBlock3.secondStart() - 1 - block.secondEnd() - 1 + 1;
        }

        // Mirrors the backward walk forward through the upcoming chunks, clipping to the window's
        // last line.
        for(int index = 0; index < nearbyChanged.size(); ++index) {
            block = (DiffChunk)nearbyChanged.get(index);
            if (index > 0) {
                DiffChunk nextBlock4 = (DiffChunk)nearbyChanged.get(index - 1);
                unchangedLines1 += Math.min(block.firstStart() - 1, endGapLine1) - nextBlock4.firstEnd();
                unchangedLines2 += Math.min(block.secondStart() - 1, endGapLine2) - nextBlock4.secondEnd();
            }

            if (block.firstStart() > endGapLine1 || block.secondStart() > endGapLine2) {
                break;
            }

            changedLines1 += block.firstCount();
            changedLines2 += block.secondCount();
            if (block.firstEnd() >= endGapLine1 || block.secondEnd() >= endGapLine2) {
                break;
            }
        }

        Check.isTrue(unchangedLines1 >= 0 && unchangedLines2 >= 0);
        return (unchangedLines1 != 0 || unchangedLines2 != 0)
                && (unchangedLines1 < threshold && changedLines1 > nearbyLimit
                || unchangedLines2 < threshold && changedLines2 > nearbyLimit);
    }

}
