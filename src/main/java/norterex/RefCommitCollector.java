package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the commits a ref layout walks (LogBranchState's "CommitCollector") and collects the tagged ones
 * among them into the candidates of the branch details: tags are no visible refs, so only the walk brings them in.
 */
final class RefCommitCollector {
    @NotNull
    private final Map<CommitId, Set<BranchRef2>> tags = new HashMap<>();
    @NotNull
    private final Set<CommitId> candidates;
    @NotNull
    private final CommitCache cache;
    @NotNull
    private final RepositorySettings settings;

    private RefCommitCollector(@NotNull Set<CommitId> candidates, @NotNull CommitCache cache, @NotNull RepositorySettings settings) {
        this.candidates = candidates;
        this.cache = cache;
        this.settings = settings;
    }

    @NotNull
    static RefCommitCollector create(@NotNull RepositoryState refs, @NotNull Set<CommitId> candidates, @NotNull CommitCache cache,
                                     @NotNull RepositorySettings settings) {
        final RefCommitCollector collector = new RefCommitCollector(candidates, cache, settings);
        for (BranchRef2 ref : refs.getRefs()) {
            if (ref.isTag()) {
                collector.tags.computeIfAbsent(refs.getCommitId(ref), c -> new HashSet<>()).add(ref);
            }
        }
        return collector;
    }

    /** Reads the commit; a tagged one becomes a candidate. */
    @NotNull
    Commit2 visit(@NotNull CommitId id) throws RepositoryException {
        final Commit2 commit = cache.load(id, settings);
        if (tags.containsKey(id)) {
            candidates.add(id);
        }
        return commit;
    }

    /** The tags at the commit. */
    @NotNull
    Set<BranchRef2> getTags(@NotNull CommitId id) {
        return tags.getOrDefault(id, Set.of());
    }
}
