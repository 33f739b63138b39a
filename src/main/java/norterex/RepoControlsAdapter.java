package norterex;

import org.jetbrains.annotations.NotNull;

/** The history access of a repository tab: its history pane. */
final class RepoControlsAdapter implements HistoryAccess {
    @NotNull
    private final HistoryPanel historyPanel;

    RepoControlsAdapter(@NotNull HistoryPanel historyPanel) {
        this.historyPanel = historyPanel;
    }
}
