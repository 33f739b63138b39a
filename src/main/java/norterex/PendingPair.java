package norterex;

import org.jetbrains.annotations.NotNull;

/** The removed and the added side of a modified block, kept together until they are known not to be a move. */
record PendingPair(@NotNull Change left, @NotNull Change right) {
    @NotNull
    Change getLeft() {
        return left;
    }

    @NotNull
    Change getRight() {
        return right;
    }
}
