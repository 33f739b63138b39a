package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit net a log graph is built from: every loaded commit has an index, and a parent always
 * has a higher index than its children.
 */
public interface CommitGraphAccess {
    @NotNull
    BranchStatus treeSyncFor(@NotNull CommitId commitId);

    int getCommitCount();

    /**
     * The indexes in use; the end is exclusive.
     */
    @NotNull
    IndexRange getIndexRange();

    @Nullable
    RefStore getRefStore();

    @NotNull
    Dependencies getDependencies();

    @NotNull
    WorktreeStatus getWorktreeStatus();

    @NotNull
    ProgressSink getDisplayOptions();

    /**
     * Visits the commits reachable from the roots in index order, following the parents the
     * handler returns, until the handler returns null.
     */
    void walk(@NotNull Collection<CommitId> roots, @NotNull CommitWalkHandler handler) throws RepositoryException;

    /**
     * The commit as known to the net; with create, an unknown commit is added without data.
     */
    @Nullable
    CommitId lookup(@NotNull CommitId commitId, boolean create);

    /**
     * The commit's index, or -1 for an unknown commit.
     */
    int indexOf(@Nullable CommitId commitId);
}
