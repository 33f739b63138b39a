package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolves commits of a repository: the merge base of two. */
final class CommitResolver {
    private CommitResolver() {
    }

    /** The first merge base of the two commits, or null when they have none. */
    @Nullable
    static CommitId findMergeBase(@NotNull CommitId first, @NotNull CommitId second, @NotNull Repository6 repository, @NotNull CancelToken cancelToken)
        throws RepositoryException {
        if (cancelToken.isCancelled()) {
            return null;
        }
        List<CommitId> bases = MergeBaseFinder.findMergeBases(first, second, repository, null);
        return bases.isEmpty() ? null : bases.getFirst();
    }
}
