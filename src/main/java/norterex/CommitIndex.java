package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A model's graph as the commit file list and the commit details read it (RepoModel.getRefreshState()): the laid-out
 * commits and the refs they were laid out for.
 */
final class CommitIndex {
    private final @NotNull GraphLayout2 graph;

    CommitIndex(@NotNull GraphLayout2 graph) {
        this.graph = graph;
    }

    /** The graph's entry of the commit; null when the graph doesn't hold it. */
    @Nullable
    CommitEntry findEntry(@NotNull CommitId commitId) {
        return graph.getNode(commitId);
    }

    /** The graph with the refs of its commits. */
    @NotNull
    GraphModel getRefNames() {
        return graph;
    }

    /** The repository's refs the graph was loaded for. */
    @NotNull
    GraphData getLogTable() {
        return graph.getRefSource();
    }
}
