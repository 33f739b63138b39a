package norterex;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The layout the branch details run over the refs' commits (GraphModel.layout): reads every commit the heads reach (at
 * most {@link #WALK_LIMIT}) and gives each target commit its lane, the line of first parents below it.
 */
final class RefLayout {
    // how many commits the walk reads before it gives up
    static final int WALK_LIMIT = 50_000;

    @NotNull
    private final Map<CommitId, LaneRefs> lanes;

    private RefLayout(@NotNull Map<CommitId, LaneRefs> lanes) {
        this.lanes = lanes;
    }

    @NotNull
    static RefLayout run(@NotNull GraphModel graph, @NotNull Set<CommitId> heads, @NotNull Set<CommitId> targets,
                         @NotNull RefCommitCollector visitor, @NotNull CancelMonitor monitor) throws RepositoryException {
        final Map<CommitId, List<CommitId>> parents = new HashMap<>();
        final ArrayDeque<CommitId> queue = new ArrayDeque<>(heads);
        final Set<CommitId> seen = new HashSet<>(heads);
        while (!queue.isEmpty() && parents.size() < WALK_LIMIT) {
            monitor.check();
            final CommitId id = queue.removeFirst();
            final List<CommitId> commitParents = visitor.visit(id).getParents();
            parents.put(id, commitParents);
            for (CommitId parent : commitParents) {
                if (seen.add(parent)) {
                    queue.addLast(parent);
                }
            }
        }
        final Map<CommitId, LaneRefs> lanes = new HashMap<>();
        for (CommitId target : targets) {
            lanes.put(target, new LaneRefs(nearestTags(target, parents, visitor)));
        }
        return new RefLayout(lanes);
    }

    /** The tags of the first tagged commit down the target's first parents (the target's own tags aside). */
    @NotNull
    private static Set<BranchRef2> nearestTags(@NotNull CommitId target, @NotNull Map<CommitId, List<CommitId>> parents,
                                               @NotNull RefCommitCollector visitor) {
        List<CommitId> line = parents.get(target);
        for (int i = 0; line != null && !line.isEmpty() && i < WALK_LIMIT; i++) {
            final CommitId id = line.getFirst();
            final Set<BranchRef2> tags = visitor.getTags(id);
            if (!tags.isEmpty()) {
                return tags;
            }
            line = parents.get(id);
        }
        return Set.of();
    }

    @NotNull
    RefLayout getResult() {
        return this;
    }

    /** The lane of a target commit, null for a commit the layout wasn't run for. */
    @Nullable
    LaneRefs getLane(@NotNull CommitId commit) {
        return lanes.get(commit);
    }
}
