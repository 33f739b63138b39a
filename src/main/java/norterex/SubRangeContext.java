/*
 * Pairs a change range with the document slices of its left and right sides. narrow derives the
 * same pairing for a part of the block by slicing both sides. The slices count lines from the
 * block's start, so narrow converts the part's whole-text line numbers into offsets within the
 * block. Each accessor pair returns the same stored field.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A changed block with the lines of both sides it covers. */
final class SubRangeContext {
    @NotNull
    private final ChangeRange range;
    @NotNull
    private final DocumentSide left;
    @NotNull
    private final DocumentSide right;

    SubRangeContext(@NotNull ChangeRange range, @NotNull DocumentSide left, @NotNull DocumentSide right) {
        this.range = range;
        this.left = left;
        this.right = right;
    }

    @NotNull
    ChangeRange getRange() {
        return range;
    }

    @NotNull
    ChangeRange getChange() {
        return range;
    }

    @NotNull
    DocumentSide getLeft() {
        return left;
    }

    @NotNull
    DocumentSide left() {
        return left;
    }

    @NotNull
    DocumentSide leftSide() {
        return left;
    }

    @NotNull
    DocumentSide getRight() {
        return right;
    }

    @NotNull
    DocumentSide right() {
        return right;
    }

    @NotNull
    DocumentSide rightSide() {
        return right;
    }

    /** The context of a part of this block; {@code part} is in the lines of the whole text. */
    @NotNull
    SubRangeContext narrow(@NotNull ChangeRange part) {
        int leftFrom = part.leftStart() - range.leftStart();
        int rightFrom = part.rightStart() - range.rightStart();
        // The second slice argument is the part's end relative to the block plus one, so a part
        // covering 43 to 45 in a block from 40 gives slice(3, 6).
        return new SubRangeContext(part, left.slice(leftFrom, part.leftEnd() - range.leftStart() + 1),
                right.slice(rightFrom, part.rightEnd() - range.rightStart() + 1));
    }

    @NotNull
    SubRangeContext forRange(@NotNull ChangeRange part) {
        // Same result as narrow.
        return narrow(part);
    }
}
