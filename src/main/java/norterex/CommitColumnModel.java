package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log's commit column: the graph, the refs and the subject; the graph table paints it, its text is the subject. */
public final class CommitColumnModel extends LogColumn {
    public CommitColumnModel() {
        super("Graph", 500);
    }

    @NotNull
    @Override
    public String getText(@NotNull CommitView row, @Nullable CommitView previous) {
        if (row instanceof CommitEntry entry && entry.getCommit2() == null && entry.getLabel() != null) {
            return entry.getLabel(); // a row without a commit (the log window's working tree)
        }
        return row instanceof CommitEntry entry && entry.getCommit2() != null ? entry.getCommit2().getSummary() : "";
    }
}
