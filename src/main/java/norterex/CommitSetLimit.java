/*
 * Limit reached once every commit of the given set has been seen.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

/** {@link Limit} until all passed in {@link CommitId} are processed */
public class CommitSetLimit implements Limit {

    private final Set<CommitId> remaining;

    /**
     * Create {@code Limit}
     * @param commits The {@link CommitId} until which processing should continue
     */
    public CommitSetLimit(Set<CommitId> commits) {
        // The set is copied, so removals never change the caller's set.
        this.remaining = new HashSet<>(commits);
    }

    @Override
    public boolean isLimitReached(CommitId commit, CommitId[] parents, boolean hasChildrenInBoundary) {
        // Unknown or repeated commits change nothing; an empty set is reached on the first call
        // and stays reached.
        remaining.remove(commit);
        return remaining.isEmpty();
    }

    @Override
    public String toString() {
        return "commit(" + remaining + ")";
    }
}
