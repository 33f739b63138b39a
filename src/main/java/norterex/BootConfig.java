/*
 * Holds three possibly null values as one immutable triple whose equality, hash and text all come
 * from the three fields in order.
 */
package norterex;

import java.util.Objects;

/**
 * Three values.
 */
public final class BootConfig<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public BootConfig(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments are erased, so any two triples with equal fields match, and two null
        // fields count as equal.
        return obj instanceof BootConfig<?, ?, ?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second)
               && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal triples always share a hash.
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
