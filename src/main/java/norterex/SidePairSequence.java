/*
 * Adapts two changes into a scoring grid over their token ranges. Lengths are the token counts,
 * and positions are offsets from each change's token start. Each cell is scored by token weight:
 * equal ids earn weight, while mismatches and gaps cost double. Results are wrapped as local
 * alignments.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SidePairSequence implements ScoringGrid {

    @NotNull
    private final Change left;
    @NotNull
    private final Change right;

    SidePairSequence(@NotNull Change left, @NotNull Change right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public int getLength1() {
        return left.getTokenCount();
    }

    @Override
    public int getLength2() {
        return right.getTokenCount();
    }

    @Override
    public @NotNull LocalAlignment createResult(int score, @NotNull IndexRange from, @NotNull IndexRange to, boolean skipPoint) {
        return new LocalAlignment(score, from, to, skipPoint);
    }

    @Override
    public int score(int index1Min, int index2Min, int index1Max, int index2Max) {
        int index1Range = index1Max - index1Min;
        int index2Range = index2Max - index2Min;

        // An empty range on one side marks a gap, and the other side's token at the lower bound
        // costs twice its weight, so weight 3 gives -6. When both ranges are empty, the right
        // side's token is charged.
        if (index1Range == 0 || index2Range == 0) {
            if (index1Range != 0) {
                return -2 * left.getWeight(left.getTokenStart() + Math.min(index1Min, index1Max));
            } else {
                return -2 * right.getWeight(right.getTokenStart() + Math.min(index2Min, index2Max));
            }
        }
        int tokenIndex1 = left.getTokenStart() + Math.min(index1Min, index1Max);
        int tokenIndex2 = right.getTokenStart() + Math.min(index2Min, index2Max);

        // Equal ids score the lighter weight and unequal ids score minus twice the heavier one, so
        // weights 3 and 5 give 3 or -10.
        if (left.getTokenId(tokenIndex1) == right.getTokenId(tokenIndex2)) {
            return Math.min(left.getWeight(tokenIndex1), right.getWeight(tokenIndex2));
        } else {
            return -2 * Math.max(left.getWeight(tokenIndex1), right.getWeight(tokenIndex2));
        }
    }
}
