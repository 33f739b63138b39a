package norterex;

import org.jetbrains.annotations.NotNull;

/** What the history pane's filter banner (TreeView) reports back to: the pane it is shown in. */
final class TreeCallback {
    @NotNull final HistoryPanel panel;

    TreeCallback(@NotNull HistoryPanel panel) {
        this.panel = panel;
    }
}
