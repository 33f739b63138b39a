/*
 * A generic holder of two values, compared and hashed by both, and printed as "(first, second)";
 * ChangeEntry uses it to return a path together with a revision.
 */
package norterex;

import java.util.Objects;

/** A pair of values. */
public final class ChangeBatch<A, B> {
    public final A first;
    public final B second;

    public ChangeBatch(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // Two pairs are equal when both fields match by Objects.equals, so null fields compare
        // equal to null fields.
        return o instanceof ChangeBatch<?, ?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
