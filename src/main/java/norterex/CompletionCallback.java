package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs the callback when the merge pane has no unresolved change left (each time an edit gets it there) and when one is open again. */
final class CompletionCallback {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final Runnable callback;
    private boolean unresolved = true;

    CompletionCallback(@NotNull AbstractMergePanel panel, @NotNull Runnable callback) {
        this.panel = panel;
        this.callback = callback;
        blockChanged();
    }

    void blockChanged() {
        final boolean now = panel.hasUnresolved();
        if (unresolved != now) {
            callback.run();
        }
        unresolved = now;
    }
}
