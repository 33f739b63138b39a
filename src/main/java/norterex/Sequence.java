package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Two sides of lines by row: left[i] and right[i] are the lines on one row; null where a side has no line there. */
public final class Sequence {
    @Nullable
    private final String[] left;
    @Nullable
    private final String[] right;

    Sequence(@NotNull String[] left, @NotNull String[] right) {
        Check.isTrue(left.length == right.length);
        this.left = left;
        this.right = right;
    }

    @NotNull
    String[] getLeft() {
        return left;
    }

    @NotNull
    String[] getRight() {
        return right;
    }

    int length() {
        return left.length;
    }

    /** The rows from start, length of them. */
    @NotNull
    static Sequence slice(@NotNull Sequence sequence, int start, int length) {
        return new Sequence(Arrays.copyOfRange(sequence.left, start, start + length), Arrays.copyOfRange(sequence.right, start, start + length));
    }
}
