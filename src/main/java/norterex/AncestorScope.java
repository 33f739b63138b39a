package norterex;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits one log walk reaches through the parents it follows. Without a set of expanded
 * commits all parents are followed; with one, only first parents, except for expanded commits.
 */
public final class AncestorScope {
    @Nullable
    private final Set<CommitId> expanded;
    @NotNull
    private final Set<CommitId> reached;
    private final AncestorProcessor processor = this::follow;

    AncestorScope(@Nullable Set<CommitId> expanded, @NotNull Set<CommitId> roots) {
        this.expanded = expanded;
        this.reached = roots;
    }

    /**
     * Registers a node that the walk published; its parents may be followed from now on.
     */
    public void add(@NotNull GraphNode node) {
        CommitId id = node.getCommitId();
        if (id != null) {
            reached.add(id);
        }
    }

    /**
     * The processor for a reached commit, or null for a commit the followed parents do not reach.
     */
    @Nullable
    public AncestorProcessor processorFor(@NotNull CommitId commitId) {
        return expanded == null || reached.contains(commitId) ? processor : null;
    }

    @NotNull
    private List<CommitId> follow(@NotNull GraphNode node, @NotNull CommitId[] parentIds) {
        CommitId id = node.getCommitId();
        List<CommitId> followed = expanded == null || parentIds.length == 0 || id != null && expanded.contains(id)
                                  ? Arrays.asList(parentIds)
                                  : List.of(parentIds[0]);
        reached.addAll(followed);
        return followed;
    }
}
