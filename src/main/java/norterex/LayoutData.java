package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Data shared by all opened repositories with the same common directory: the commit-graph.
 */
public final class LayoutData {
    @NotNull private final RepositoryLayout layout;
    private CommitGraph commitGraph;

    LayoutData(@NotNull RepositoryLayout layout) {
        this.layout = layout;
    }

    /** The commit-graph files, read on first use. */
    @NotNull
    public synchronized CommitGraph getCommitGraph() throws IOException {
        if (commitGraph == null) {
            commitGraph = CommitGraph.open(layout.getCommonDir(), layout.getIdParser());
        }
        return commitGraph;
    }
}
