/*
 * Counts checked commits down from limit and reports reached once more than limit commits have
 * been counted. Commits with children in the boundary are skipped unless countMerges is set. On
 * reaching, it optionally logs onLimit's result and sets the shared flag.
 */
package norterex;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/** {@link Limit} after some specified number of {@link CommitId commits} is reached */
public class CountingLimit implements Limit {
    private final int limit;

    private final boolean countMerges;

    @Nullable
    private final Function onLimit;

    @Nullable
    private final AtomicBoolean reachedFlag;

    /**
     * Counts down from limit, goes negative once the limit is passed, and keeps falling with each
     * further counted commit.
     */
    private int remaining;

    /**
     * Create {@code Limit}
     * @param limit How many {@link CommitId} before the {@code Limit} will be reached
     */
    public CountingLimit(int limit) {
        this(limit, false, null, null);
    }

    /**
     * Create {@code Limit}
     * @param limit How many {@link CommitId} before the {@code Limit} will be reached
     * @param countMerges Whether commits checked with {@code hasChildrenInBoundary} set should count as well
     * @param onLimit a function called with the limit count when the limit is reached; its result is logged
     * @param reachedFlag the flag to set once the limit is reached
     */
    public CountingLimit(int limit, boolean countMerges, @Nullable Function onLimit, @Nullable AtomicBoolean reachedFlag) {
        this.limit = limit;
        this.remaining = limit;
        this.countMerges = countMerges;
        this.onLimit = onLimit;
        this.reachedFlag = reachedFlag;
    }

    @Override
    public boolean isLimitReached(CommitId commit, CommitId[] parents, boolean hasChildrenInBoundary) {
        // Skipped commits do not decrement but still report the current state.
        if (hasChildrenInBoundary && !countMerges) {
            return remaining < 0;
        }

        remaining--;

        // Example: limit 2 gives remaining 1, 0, -1, so the third counted commit is the first one
        // reached; limit 0 reaches on the first.
        boolean reached = remaining < 0;
        // Every counted call after the limit logs and sets the flag again.
        if (reached) {
            if (onLimit != null) {
                LogGraphBuilder.graphLog.debug((String) onLimit.apply(limit));
            }
            if (reachedFlag != null) {
                reachedFlag.set(true);
            }
        }

        return reached;
    }

    @Override
    public String toString() {
        return "counting(" + remaining + ")";
    }
}
