/*
 * Computes merge bases with three ancestor walks over commit parents. The first walk collects the
 * first commit and all its ancestors. The second walks from the second commit but keeps only those
 * already collected, which gives the common ancestors. The third collects everything below the
 * parents of the common ancestors, and the bases are the common ancestors not in that set. The
 * result is empty when the commits share no history, and its order follows hash-set iteration.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the merge bases of two commits in the pure-Java store: their common ancestors that no other common ancestor descends from. */
final class MergeBaseFinder {
    private MergeBaseFinder() {
    }

    @NotNull
    static List<CommitId> findMergeBases(@NotNull CommitId first, @NotNull CommitId second, @NotNull Repository6 repository,
                                         @NotNull ProgressMonitor monitor) throws RepositoryException {
        // Both commits count as their own ancestors, so when first is an ancestor of second the
        // result is first itself.
        final Set<CommitId> ofFirst = ancestors(List.of(first), repository, null);
        final Set<CommitId> common = ancestors(List.of(second), repository, ofFirst);
        final List<CommitId> parents = new ArrayList<>();
        for (CommitId commit : common) {
            parents.addAll(repository.readTree(commit).getParents());
        }
        // Every common commit that is an ancestor of another common commit is reached from that
        // commit's parents. For example, if A and B both have parent C, and C has parent D, then
        // common is {C, D}, below contains D, and the result is [C].
        final Set<CommitId> below = ancestors(parents, repository, null);
        final List<CommitId> bases = new ArrayList<>();
        for (CommitId commit : common) {
            if (!below.contains(commit)) {
                bases.add(commit);
            }
        }
        return bases;
    }

    // the commits and all their ancestors; with a limit, only those in it (the walk still passes through the others)
    @NotNull
    private static Set<CommitId> ancestors(@NotNull Collection<CommitId> starts, @NotNull Repository6 repository,
                                           @Nullable Set<CommitId> limit) throws RepositoryException {
        final Set<CommitId> seen = new HashSet<>();
        final Set<CommitId> visited = new HashSet<>();
        // The walk is breadth-first from all starts at once. The visited set reads each commit's
        // parents at most once, even where history branches and rejoins.
        final Deque<CommitId> queue = new ArrayDeque<>(starts);
        while (!queue.isEmpty()) {
            final CommitId commit = queue.removeFirst();
            if (!visited.add(commit)) {
                continue;
            }
            // Commits outside the limit are still walked through, so common ancestors reachable
            // only through non-common commits are still found.
            if (limit == null || limit.contains(commit)) {
                seen.add(commit);
            }
            queue.addAll(repository.readTree(commit).getParents());
        }
        return seen;
    }
}
