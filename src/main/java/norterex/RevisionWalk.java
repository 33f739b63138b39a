package norterex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the commit graph of a repository's object store: the commits reachable from the started ones but from none of
 * the hidden ones, newest first along the parents.
 */
public final class RevisionWalk {
    @NotNull
    private final Repository6 repository;
    private final Set<CommitId> starts = new HashSet<>();
    private final Set<CommitId> hidden = new HashSet<>();

    RevisionWalk(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    public void start(@Nullable CommitId commit) {
        if (commit != null) {
            starts.add(commit);
        }
    }

    public void hide(@Nullable CommitId commit) {
        if (commit != null) {
            hidden.add(commit);
        }
    }

    /**
     * Adds the walked commits to the result: all of them, or, with a limit, at most that many; stops at the commit
     * {@code until} (exclusive). With {@code firstParentOnly} only the first parents are followed.
     */
    public void collect(@NotNull Collection<? super CommitId> result, @Nullable Integer limit, @Nullable CommitId until,
                        boolean firstParentOnly) throws RepositoryException {
        final Set<CommitId> excluded = reachable(hidden);
        final Set<CommitId> seen = new HashSet<>();
        final Deque<CommitId> queue = new ArrayDeque<>(starts);
        while (!queue.isEmpty() && (limit == null || seen.size() < limit)) {
            final CommitId commit = queue.removeFirst();
            if (commit.equals(until) || excluded.contains(commit) || !seen.add(commit)) {
                continue;
            }
            result.add(commit);
            final List<CommitId> parents = repository.readTree(commit).getParents();
            queue.addAll(firstParentOnly && !parents.isEmpty() ? parents.subList(0, 1) : parents);
        }
    }

    /** How {@code first} relates to {@code second}: ahead means second is an ancestor of first. */
    @NotNull
    public static RelationKind compare(@Nullable CommitId first, @Nullable CommitId second, @NotNull RevisionWalk walk) throws RepositoryException {
        if (first == null || second == null) {
            return first == second ? RelationKind.equal : RelationKind.diverged;
        }
        if (first.equals(second)) {
            return RelationKind.equal;
        }
        if (walk.isAncestor(second, first)) {
            return RelationKind.ahead;
        }
        if (walk.isAncestor(first, second)) {
            return RelationKind.behind;
        }
        return RelationKind.diverged;
    }

    // whether the commit is reachable from the descendant along the parents (stops once found)
    private boolean isAncestor(@NotNull CommitId commit, @NotNull CommitId descendant) throws RepositoryException {
        final Set<CommitId> seen = new HashSet<>();
        final Deque<CommitId> queue = new ArrayDeque<>(List.of(descendant));
        while (!queue.isEmpty()) {
            final CommitId next = queue.removeFirst();
            if (next.equals(commit)) {
                return true;
            }
            if (seen.add(next)) {
                queue.addAll(repository.readTree(next).getParents());
            }
        }
        return false;
    }

    @NotNull
    private Set<CommitId> reachable(@NotNull Set<CommitId> from) throws RepositoryException {
        final Set<CommitId> seen = new HashSet<>();
        final Deque<CommitId> queue = new ArrayDeque<>(from);
        while (!queue.isEmpty()) {
            final CommitId commit = queue.removeFirst();
            if (seen.add(commit)) {
                queue.addAll(repository.readTree(commit).getParents());
            }
        }
        return seen;
    }
}
