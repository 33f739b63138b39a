package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The refs a log was loaded for as the branch details read them: each ref with the commit it points to (tags peeled). */
final class RepositoryState {
    @NotNull
    private final GraphData source;
    @NotNull
    private final Map<BranchRef2, CommitId> commits;

    private RepositoryState(@NotNull GraphData source, @NotNull Map<BranchRef2, CommitId> commits) {
        this.source = source;
        this.commits = Map.copyOf(commits);
    }

    /** The refs of the log's ref table; a ref whose target is no commit is left out. */
    @NotNull
    static RepositoryState of(@NotNull GraphData source, @NotNull Repository6 repository) {
        final Map<BranchRef2, CommitId> commits = new HashMap<>();
        for (Map.Entry<BranchRef2, CommitId> entry : source.getMap().entrySet()) {
            final CommitId commit = Repository6.peelToCommitOrNull(entry.getValue(), repository);
            if (commit != null) {
                commits.put(entry.getKey(), commit);
            }
        }
        return new RepositoryState(source, commits);
    }

    /** The ref table this state was read from. */
    @NotNull
    GraphData getSource() {
        return source;
    }

    @NotNull
    Set<BranchRef2> getRefs() {
        return commits.keySet();
    }

    @NotNull
    Collection<CommitId> getCommitIds() {
        return commits.values();
    }

    @Nullable
    CommitId getCommitId(@NotNull BranchRef2 ref) {
        return commits.get(ref);
    }

    /** The local branches' upstreams as the ref table has them. */
    @NotNull
    BranchTrackingMap getTrackingConfig() {
        return source.getRefRelations();
    }

    /** The upstream of a local branch, null when it has none. */
    @Nullable
    BranchRef2 getTrackedRef(@NotNull BranchRef2 ref) {
        final BranchRef2 tracked = source.getRefRelations().getRelatedRef(ref);
        return tracked != null && commits.containsKey(tracked) ? tracked : null;
    }
}
