/*
 * Block-placement comparator chained after DEFAULT in AbstractDiffAlgorithm.compare. isBetter
 * answers true when DEFAULT.isBetter is true, or when block2 starts after a line break on either
 * side and block1 does not; otherwise DEFAULT's answer stands.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class LineBoundaryComparator implements BlockComparator {
    private final CharSequencePair sequences;

    protected LineBoundaryComparator(CharSequencePair sequences) {
        this.sequences = sequences;
    }

    @Override
    public boolean isBetter(@NotNull DiffChunk block1, @NotNull DiffChunk block2,
        DiffChunk previousBlock1, DiffChunk previousBlock2) {
        if (BlockComparator.DEFAULT.isBetter(block1, block2, previousBlock1, previousBlock2)) {
            return true;
        }
        int touches1 = touchesLineBreak(block1) ? 1 : 0;
        if ((touchesLineBreak(block2) ? 1 : 0) > touches1) {
            return true;
        }
        return BlockComparator.DEFAULT.isBetter(block1, block2, previousBlock1, previousBlock2);
    }

    private boolean touchesLineBreak(DiffChunk block) {
        return hasLineBreakAt(block.firstStart(), this.sequences.first())
            || hasLineBreakAt(block.secondStart(), this.sequences.second());
    }

    /**
     * Index 0 counts as a break. Otherwise the method scans the previous line's characters
     * backwards from just before the line start of index and reports whether a CR or LF is found;
     * Check requires that previous line to be non-empty.
     */
    private boolean hasLineBreakAt(int index, IndexedText doc) {
        if (index == 0) {
            return true;
        } else {
            CharSequence text = doc.text();
            int line = doc.lineOf(index);
            int start = doc.lineStart(line);
            int previousStart = doc.lineStart(line - 1);
            Check.isTrue(start > previousStart);
            int i = start - 1;

            while(i >= previousStart) {
                char ch = text.charAt(i);
                if (ch != '\r' && ch != '\n') {
                    --i;
                } else {
                    return true;
                }
            }

            return false;
        }
    }
}
