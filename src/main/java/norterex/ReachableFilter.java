/*
 * Walks a graph breadth-first from the root commits, keeps the set of commits reached, and then
 * answers membership tests against that set.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The commits of a graph that are reachable from some root commits, through all parents or through
 * first parents only.
 */
public final class ReachableFilter {
    @NotNull
    private final Set<CommitEntry> reached;

    private ReachableFilter(@NotNull Set<CommitEntry> reached) {
        this.reached = reached;
    }

    @NotNull
    public static ReachableFilter create(@NotNull Set<CommitId> roots, @NotNull GraphModel graph, boolean firstParentOnly) {
        Set<CommitEntry> reached = new HashSet<>();
        Deque<CommitEntry> pending = new ArrayDeque<>();
        // Roots that are not commits of the graph are dropped without notice.
        for (CommitEntry commit : graph.getCommits()) {
            if (roots.contains(commit.getCommitId())) {
                pending.add(commit);
            }
        }
        while (!pending.isEmpty()) {
            CommitEntry commit = pending.poll();
            // A commit that was already reached is skipped, so shared ancestors below merges are
            // expanded only once.
            if (!reached.add(commit)) {
                continue;
            }
            List<CommitEntry> parents = commit.getParents();
            // In first-parent mode only the first parent is queued; a commit with no parents adds
            // nothing in either mode.
            pending.addAll(firstParentOnly && !parents.isEmpty() ? parents.subList(0, 1) : parents);
        }
        return new ReachableFilter(reached);
    }

    public boolean accepts(@NotNull CommitEntry commit) {
        return reached.contains(commit);
    }
}
