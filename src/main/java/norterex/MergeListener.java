package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hears the merge actions of a compare window: after one the window shows its state anew. It becomes its session's
 * listener, so the session's actions reach the window. A ThreeWayMergeHandler is given one with a merge.
 */
public class MergeListener {
    @NotNull
    final AbstractMergePanel window;

    public MergeListener(@NotNull ViewSession session, @NotNull AbstractMergePanel window) {
        this.window = window;
        session.setMergeListener(this);
    }

    /** A merge action ran: the panes, gutters and status show the result. */
    void merged() {
        if (!window.isDisposed()) {
            window.refreshAll();
        }
    }
}
