/*
 * Wraps a commit order and two further nullable values in an immutable object that is compared by
 * value, so styles built from the same values are interchangeable.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The label style of a log graph's rows with the commit sort order the log is built with. */
public final class SortedTreeStyle implements TreeStyle {
    /**
     * Shared instance with all three values null, returned by defaults().
     */
    private static final SortedTreeStyle DEFAULTS = new SortedTreeStyle(null, null, null);

    @Nullable
    private final CommitOrder order;
    @Nullable
    private final TreeStyle base;
    @Nullable
    private final Object extra;

    public SortedTreeStyle(@Nullable CommitOrder order, @Nullable TreeStyle base, @Nullable Object extra) {
        this.order = order;
        this.base = base;
        this.extra = extra;
    }

    @NotNull
    public static SortedTreeStyle defaults() {
        return DEFAULTS;
    }

    @Nullable
    public CommitOrder getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object obj) {
        // The order is compared by reference, base and extra by Objects.equals, and these are the
        // three fields hashCode combines.
        return obj instanceof SortedTreeStyle other && order == other.order && java.util.Objects.equals(base, other.base)
               && java.util.Objects.equals(extra, other.extra);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(order, base, extra);
    }
}
