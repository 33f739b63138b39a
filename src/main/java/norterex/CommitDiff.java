package norterex;

import org.jetbrains.annotations.NotNull;

/** The change between two selected commits: from the parent (older) side to the commit (newer) side. */
final class CommitDiff {
    @NotNull
    private final Commit2 parent;
    @NotNull
    private final Commit2 commit;

    private CommitDiff(@NotNull Commit2 parent, @NotNull Commit2 commit) {
        this.parent = parent;
        this.commit = commit;
    }

    /** The two commits ordered: a commit that is the other's first parent, else the older one, is the parent side. */
    @NotNull
    static CommitDiff of(@NotNull Commit2 c1, @NotNull Commit2 c2, @NotNull Repository6 repository) throws RepositoryException {
        Commit2 first = repository.readTreeCached(c1.getId());
        Commit2 second = repository.readTreeCached(c2.getId());
        if (isFirstParent(second, first)) {
            return new CommitDiff(second, first);
        }
        if (isFirstParent(first, second)) {
            return new CommitDiff(first, second);
        }
        return first.getCommitterDate().after(second.getCommitterDate()) ? new CommitDiff(second, first) : new CommitDiff(first, second);
    }

    private static boolean isFirstParent(@NotNull Commit2 parent, @NotNull Commit2 commit) {
        return commit.getParentCount() > 0 && commit.getParents().getFirst().equals(parent.getId());
    }

    /** Whether the parent side is the commit's first parent: the diff is the commit's own change. */
    boolean isTrivial() {
        return isFirstParent(parent, commit);
    }

    @NotNull
    Commit2 getCommit() {
        return commit;
    }

    @NotNull
    Commit2 getParent() {
        return parent;
    }

    @NotNull
    CommitDiff swapped() {
        return new CommitDiff(commit, parent);
    }
}
