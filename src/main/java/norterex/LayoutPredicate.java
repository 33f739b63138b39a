package norterex;

/** Matches the rows beyond a graph's row limit. */
public final class LayoutPredicate {
    private final int limit;

    public LayoutPredicate(int limit) {
        this.limit = limit;
    }

    public boolean test(int row) {
        return row >= limit;
    }

    public int getLimit() {
        return limit;
    }
}
