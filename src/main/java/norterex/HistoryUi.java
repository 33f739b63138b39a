package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The history pane's selection as the mode selection, the menus and the agent actions read it. */
public interface HistoryUi {
    @Nullable
    CommitEntry getSelectedCommit();

    /** The selected rows of the commit graph, in row order. */
    @NotNull
    List<? extends GraphRow> getSelectedRows();

    /** The row that has the selection's focus (none or one). */
    @NotNull
    List<? extends GraphRow> getFocusedRows();

    /** The branch the selection stands for, or null when it stands for commits only. */
    @Nullable
    BranchSnapshot getBranch();

    /** The repository model the graph shows, or null before the first load. */
    @Nullable
    RepoModel getModel();
}
