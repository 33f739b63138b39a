/*
 * Copies both token sides of a SequenceSource into int arrays once, at construction, so later
 * reads index arrays instead of calling the source.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The two sequences of a {@link SequenceSource} as id arrays. */
final class SequenceSourceAdapter {
    private final int[] left;
    private final int[] right;

    SequenceSourceAdapter(@NotNull SequenceSource source) {
        // The left array is sized by getLeftLength, not getCount; each index below that length
        // goes through getLeftToken.
        left = new int[source.getLeftLength()];
        for (int i = 0; i < left.length; i++) {
            left[i] = source.getLeftToken(i);
        }
        right = new int[source.getRightLength()];
        for (int i = 0; i < right.length; i++) {
            right[i] = source.getRightToken(i);
        }
    }

    /**
     * Returns the held array itself, so a caller's writes show in later reads.
     */
    int[] left() {
        return left;
    }

    int[] right() {
        return right;
    }
}
