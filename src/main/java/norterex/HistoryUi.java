package norterex;

import org.jetbrains.annotations.Nullable;

/** The history pane's selection as the mode selection reads it. */
public interface HistoryUi {
    @Nullable
    CommitEntry getSelectedCommit();
}
