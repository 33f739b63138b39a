package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The notices that came while no main window was open, until the first one shows them. */
public final class ErrorLog {
    private final List<Notification> pending = new ArrayList<>();

    synchronized void add(@NotNull Notification notification) {
        pending.add(notification);
    }

    /** Logs the waiting notices and shows them over the owner's window. */
    public void log(@NotNull Logger log, @NotNull ErrorReporter owner) {
        final List<Notification> notifications;
        synchronized (this) {
            notifications = new ArrayList<>(pending);
            pending.clear();
        }
        notifications.sort(java.util.Comparator.comparingInt(Notification::getPriority).reversed());
        for (Notification notification : notifications) {
            log.info("Showing pending notification: " + notification);
            notification.showIn(owner);
        }
    }
}
