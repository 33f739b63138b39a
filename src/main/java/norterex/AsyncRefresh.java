package norterex;

import org.jetbrains.annotations.NotNull;

/** Redraws the whole merge panel later on the UI thread, if it still exists then. */
final class AsyncRefresh implements Runnable {
    @NotNull
    private final AbstractMergePanel panel;

    AsyncRefresh(@NotNull AbstractMergePanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        if (!panel.isDisposed()) {
            panel.refreshAll();
        }
    }
}
