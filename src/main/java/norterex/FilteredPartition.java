package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a log filter matches, without its state: two filters with equal partitions select the
 * same commits.
 */
public final class FilteredPartition {
    @NotNull
    private final Object criteria;

    FilteredPartition(@NotNull Object criteria) {
        this.criteria = criteria;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof FilteredPartition other && criteria.equals(other.criteria);
    }

    @Override
    public int hashCode() {
        return Objects.hash(criteria);
    }
}
