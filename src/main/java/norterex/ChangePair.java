package norterex;

import org.jetbrains.annotations.NotNull;

/** A removed and an added change found to be the same block moved, and how similar they are. */
final class ChangePair {
    @NotNull
    private final Change left;
    @NotNull
    private final Change right;
    private final double score;

    ChangePair(@NotNull Change left, @NotNull Change right, double score) {
        this.left = left;
        this.right = right;
        this.score = score;
    }

    @NotNull
    Change left() {
        return left;
    }

    @NotNull
    Change right() {
        return right;
    }

    double score() {
        return score;
    }

    @NotNull
    Change getLeft() {
        return left;
    }

    @NotNull
    Change getRight() {
        return right;
    }

    double getScore() {
        return score;
    }
}
