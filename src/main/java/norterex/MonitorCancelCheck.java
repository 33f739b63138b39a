package norterex;

import org.jetbrains.annotations.NotNull;

/** A {@link CancelCheck} that asks a {@link Monitor2}. */
final class MonitorCancelCheck implements CancelCheck {
    private final Monitor2 monitor;

    MonitorCancelCheck(@NotNull Monitor2 monitor) {
        this.monitor = monitor;
    }

    @Override
    public void checkCancelled() throws CancelledException {
        monitor.checkCancelled(0);
    }
}
