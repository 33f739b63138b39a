package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commits selected in the shown tab's graph, and the branch the selection stands for, as the actions read them. */
public final class SelectedCommitData {
    @Nullable
    private final HistoryUi graph;

    SelectedCommitData(@Nullable HistoryUi graph) {
        this.graph = graph;
    }

    /** The focused commit's id, null without one. */
    @Nullable
    public CommitId getCommitId() {
        final CommitEntry commit = graph != null ? graph.getSelectedCommit() : null;
        return commit != null ? commit.getKey() : null;
    }

    /** The selected commits, in row order. */
    @NotNull
    public List<CommitEntry> getEntries() {
        return graph != null ? graph.getSelectedRows().stream().map(GraphRow::getCommit).toList() : List.of();
    }

    /** The branch the graph's selection stands for, or null. */
    @Nullable
    public BranchSnapshot getSnapshot() {
        return graph != null ? graph.getBranch() : null;
    }
}
