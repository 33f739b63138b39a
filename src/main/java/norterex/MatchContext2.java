/*
 * Pairs a sub-range with its alignment result and builds a TokenLayout for each side from the
 * aligned text and the matching document side. Every per-token and per-line query takes a boolean
 * that picks the left layout when true and the right one otherwise, then delegates to that layout.
 * Construction can throw CancelledException, because building a layout checks the monitor once per
 * document line.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Sequence together with additional information about it
 */
final class MatchContext2 {
    @NotNull
    private final SubRangeContext sequence;
    @NotNull
    private final AlignmentResult alignment;
    @NotNull
    private final TokenLayout leftLayout;
    @NotNull
    private final TokenLayout rightLayout;

    /**
     * Forwards to the private constructor, which builds both layouts eagerly.
     */
    static MatchContext2 create(
            SubRangeContext sequence,
            AlignmentResult alignmentResult, Monitor2 monitor) throws CancelledException {
        return new MatchContext2(sequence, alignmentResult, monitor);
    }

    private MatchContext2(
            @NotNull SubRangeContext sequence,
            @NotNull AlignmentResult alignment,
            @NotNull Monitor2 monitor) throws CancelledException {
        this.sequence = sequence;
        this.alignment = alignment;
        leftLayout = new TokenLayout(alignment.getPair().left(), sequence.leftSide(), monitor);
        rightLayout = new TokenLayout(alignment.getPair().right(), sequence.rightSide(), monitor);
    }

    @NotNull SubRangeContext getSequence() {
        return sequence;
    }

    @NotNull AlignmentResult getAlignment() {
        return alignment;
    }

    int getTokenCount(boolean fromLeft) {
        return this.selectSide(fromLeft).size();
    }

    int getLineIndex(boolean fromLeft, int tokenNo) {
        return this.selectSide(fromLeft).getLine(tokenNo);
    }

    int getLineStart(boolean fromLeft, int lineNo) {
        return this.selectSide(fromLeft).getLineStart(lineNo);
    }

    int getWeight(boolean fromLeft, int tokenNo) {
        return this.selectSide(fromLeft).getWeight(tokenNo);
    }

    boolean isSkipped(boolean fromLeft, int tokenNo) {
        return this.selectSide(fromLeft).isSkipped(tokenNo);
    }

    /**
     * Sums the weights of the line's tokens again on each call, so the cost grows with the number
     * of tokens on that line.
     */
    long getWeightSum(boolean left, int lineNo) {
        return this.selectSide(left).getWeightSum(lineNo);
    }

    private @NotNull TokenLayout selectSide(boolean left) {
        return left ? leftLayout : rightLayout;
    }
}
