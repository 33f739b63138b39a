package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the file events of a watched work tree into refresh requests on the UI thread: one per burst of events within
 * the delay, at its start when {@code leading}, else at its end.
 */
final class MonitorSession {
    @NotNull
    private final WorktreeManager manager;
    private final int delayMs;
    private final boolean leading;
    @NotNull
    private final EdtExecutor owner;
    @NotNull
    private final RootEntry entry;
    private boolean pending;

    MonitorSession(@NotNull WorktreeManager manager, int delayMs, boolean leading, @NotNull EdtExecutor owner,
                   @NotNull RootEntry entry) {
        this.manager = manager;
        this.delayMs = delayMs;
        this.leading = leading;
        this.owner = owner;
        this.entry = entry;
    }

    void onFileChanged() {
        synchronized (this) {
            if (pending) {
                return;
            }
            pending = true;
        }
        if (leading) {
            Cleanup.asyncExec(this::request);
            Cleanup.invokeDelayed(delayMs, this::release);
        } else {
            Cleanup.invokeDelayed(delayMs, () -> {
                release();
                request();
            });
        }
    }

    private synchronized void release() {
        pending = false;
    }

    private void request() {
        if (!owner.isDisposed()) {
            manager.requestRefresh(entry);
        }
    }
}
