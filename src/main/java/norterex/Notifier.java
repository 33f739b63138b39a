package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the application's notifications over the active window. One that comes while no window can show it waits in the
 * error log until the first window flushes it.
 */
public final class Notifier {
    @NotNull
    private final ErrorLog pending;

    public Notifier(@NotNull ErrorLog pending) {
        this.pending = pending;
    }

    public void show(@NotNull Notification notification) {
        Cleanup.asyncExec(() -> {
            final ErrorReporter owner = Cleanup.getErrorReporter();
            if (owner.canShowDialogs()) {
                notification.showIn(owner);
            } else {
                pending.add(notification);
            }
        });
    }
}
