package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/** A log graph's commits as nodes: each row's commit with its parents, in the graph's order. */
public final class NodeGraph {
    @NotNull
    private final GraphLayout2 graph;

    private NodeGraph(@NotNull GraphLayout2 graph) {
        this.graph = graph;
    }

    @NotNull
    public static NodeGraph of(@NotNull GraphLayout2 graph) {
        return new NodeGraph(graph);
    }

    /** The commits the graph shows. */
    @NotNull
    public Set<CommitId> getReachable() {
        Set<CommitId> commits = new HashSet<>();
        for (CommitEntry entry : graph.getInitialNodes()) {
            if (entry.getCommitId() instanceof CommitId id) {
                commits.add(id);
            }
        }
        return commits;
    }

    /** Hands each row's commit and its parents to the consumer, in the graph's order. */
    public void forEachEntry(@NotNull BiConsumer<CommitId, List> consumer) {
        for (CommitEntry entry : graph.getInitialNodes()) {
            if (entry.getCommitId() instanceof CommitId id) {
                List parents = entry.getParentIds();
                consumer.accept(id, parents != null ? parents : List.of());
            }
        }
    }
}
