/*
 * Immutable record tying a matched change pair to a left change, a right change and an index. Its
 * weight adds both matched sides' sizes in long arithmetic, so two large int sizes cannot
 * overflow.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class MovedBlockMatch {
    @NotNull
    final ChangePair match;
    @NotNull
    final Change left;
    @NotNull
    final Change right;
    final int index;

    MovedBlockMatch(@NotNull final ChangePair match, @NotNull final Change left, @NotNull final Change right, final int index) {
        this.match = match;
        this.left = left;
        this.right = right;
        this.index = index;
    }

    final long getWeight() {
        return (long) this.match.getLeft().getSize() + this.match.getRight().getSize();
    }
}
