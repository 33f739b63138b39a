package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the application's notifications over the active main window. One that comes while no main window is open
 * waits in the error log until the first window flushes it.
 */
public final class Notifier {
    @NotNull
    private final ErrorLog pending;
    @NotNull
    private final TabBar windows;

    public Notifier(@NotNull ErrorLog pending, @NotNull TabBar windows) {
        this.pending = pending;
        this.windows = windows;
    }

    public void show(@NotNull Notification notification) {
        Cleanup.asyncExec(() -> {
            if (windows.getItems().isEmpty()) {
                pending.add(notification);
            } else {
                notification.showIn(Cleanup.getErrorReporter());
            }
        });
    }
}
