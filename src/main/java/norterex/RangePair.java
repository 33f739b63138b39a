/*
 * Holds one token range per side and compares by value, so equal pairs can serve as keys in hashed
 * sets and maps.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A token range on each side. */
final class RangePair {
    @NotNull
    final IndexRange left;
    @NotNull
    final IndexRange right;

    RangePair(@NotNull IndexRange left, @NotNull IndexRange right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RangePair other && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal pairs hash alike.
        return Objects.hash(left, right);
    }
}
