package norterex;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts how far a branch is ahead of and behind another (LogBranchState's "CommitWalker"): the commits
 * only the source reaches and those only the target reaches, each walk at most {@link RefLayout#WALK_LIMIT} commits.
 */
final class AheadBehindWalker {
    @NotNull
    private final CommitCache cache;
    @NotNull
    private final RepositorySettings settings;
    @Nullable
    private CommitId source;
    @Nullable
    private CommitId target;

    private AheadBehindWalker(@NotNull CommitCache cache, @NotNull RepositorySettings settings) {
        this.cache = cache;
        this.settings = settings;
    }

    @NotNull
    static AheadBehindWalker create(@NotNull CommitCache cache, @NotNull RepositorySettings settings) {
        return new AheadBehindWalker(cache, settings);
    }

    void setSource(@NotNull CommitId source) {
        this.source = source;
    }

    void setTarget(@NotNull CommitId target) {
        this.target = target;
    }

    /** Adds the source's own commits to ahead and the target's own to behind; the excluded ones count on neither side. */
    void collect(@NotNull List<CommitId> ahead, @NotNull List<CommitId> behind, @Nullable Set<CommitId> excluded,
                 @NotNull CancelToken token) throws RepositoryException {
        final Set<CommitId> fromSource = ancestors(Check.notNull(source), token);
        final Set<CommitId> fromTarget = ancestors(Check.notNull(target), token);
        for (CommitId id : fromSource) {
            if (!fromTarget.contains(id) && (excluded == null || !excluded.contains(id))) {
                ahead.add(id);
            }
        }
        for (CommitId id : fromTarget) {
            if (!fromSource.contains(id) && (excluded == null || !excluded.contains(id))) {
                behind.add(id);
            }
        }
    }

    @NotNull
    private Set<CommitId> ancestors(@NotNull CommitId tip, @NotNull CancelToken token) throws RepositoryException {
        final Set<CommitId> seen = new HashSet<>(Set.of(tip));
        final ArrayDeque<CommitId> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty() && seen.size() < RefLayout.WALK_LIMIT) {
            GraphException.checkCancelled(token);
            for (CommitId parent : cache.load(queue.removeFirst(), settings).getParents()) {
                if (seen.add(parent)) {
                    queue.addLast(parent);
                }
            }
        }
        return seen;
    }
}
