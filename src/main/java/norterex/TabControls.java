package norterex;

import org.jetbrains.annotations.NotNull;

/** The controls of the repository tab a standard window shows, as its StateProvider reads the tab's selection from them. */
public interface TabControls {
    /** The tab's listeners' slot, by which the StateProvider tells whether the tab is the current one. */
    @NotNull
    RepoListeners getState();

    /** Runs the tab's commands; it tells whether one runs or waits. */
    @NotNull
    TreeHolder getActionHandler();

    @NotNull
    HistoryUi getGraphState();

    /** The selection of the commit-files pane. */
    @NotNull
    FilesSelection getFileGraphState();

    /** The selection of the branch list ("My History"). */
    @NotNull
    SelectionUi getLocalModel();

    /** The selection of the refs tree ("All Branches + Tags"). */
    @NotNull
    SelectionUi getRemoteModel();

    @NotNull
    FileViewState getWorkingTreeState();
}
