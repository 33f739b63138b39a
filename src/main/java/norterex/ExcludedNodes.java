package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commits a log leaves out: the excluded ones, and those its reachability predicate matches. */
public final class ExcludedNodes {
    @NotNull
    private final SetPredicate excluded;
    @NotNull
    private final ReachabilityPredicate reachability;

    public ExcludedNodes(@NotNull SetPredicate excluded, @NotNull ReachabilityPredicate reachability) {
        this.excluded = excluded;
        this.reachability = reachability;
    }

    public boolean test(@NotNull CommitId commit, int row) {
        return excluded.test(commit) || reachability.test(commit, row);
    }

    /** The commits the walk stops at: the excluded and the hidden ones. */
    @NotNull
    public Set<CommitId> getStopped() {
        Set<CommitId> stopped = new HashSet<>(excluded.getCommits());
        stopped.addAll(reachability.getHidden().getCommits());
        return stopped;
    }

    public int getLimit() {
        return reachability.getLayout().getLimit();
    }
}
