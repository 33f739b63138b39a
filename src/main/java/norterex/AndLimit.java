/*
 * Limit reached only when both wrapped limits report reached for the same commit.
 */
package norterex;

/** {@link Limit} that combines two {@code Limit}s by logical `and`. Checks whether {@link #first} and {@link #second} are reached */
public class AndLimit implements Limit {
    private final Limit first;
    private final Limit second;

    /**
     * Create {@code Limit}
     * @param first The first {@code Limit}
     * @param second The second {@code Limit}
     */
    public AndLimit(Limit first, Limit second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean isLimitReached(CommitId commit, CommitId[] parents, boolean hasChildrenInBoundary) {
        // The non-short-circuit & always calls both limits, so stateful ones such as CountingLimit
        // or CommitSetLimit keep counting even when the first is not reached.
        return first.isLimitReached(commit, parents, hasChildrenInBoundary) &
                second.isLimitReached(commit, parents, hasChildrenInBoundary);
    }

    @Override
    public String toString() {
        return "and(" + first + "," + second + ")";
    }
}
