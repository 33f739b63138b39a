/*
 * Chains two limits so the second one only sees commits from the one where the first is reached
 * onward.
 */
package norterex;

/** {@link Limit} that combines two {@code Limit}s by logical `concatenation`. Checks whether {@link #first} and then, if reached, {@link #second} are reached */
public class ConcatLimit implements Limit {
    private final Limit first;
    private final Limit second;

    /**
     * Create {@code Limit}
     * @param first The first {@code Limit}
     * @param second The second {@code Limit}
     */
    public ConcatLimit(Limit first, Limit second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean isLimitReached(CommitId commit, CommitId[] parents, boolean hasChildrenInBoundary) {
        // Example: first is CommitSetLimit{a} and second is CountingLimit(1). For commits x, a, y:
        // x gives false, a starts the count at 0, and y drops it to -1 and reaches.
        if (!first.isLimitReached(commit, parents, hasChildrenInBoundary))
            return false;
        return second.isLimitReached(commit, parents, hasChildrenInBoundary);
    }

    @Override
    public String toString() {
        return "concat(" + first + "," + second + ")";
    }
}
