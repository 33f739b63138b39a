package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the events of the native notifier of {@link OsxFileMonitor}, one a line as the event flags and
 * the path separated by a space, and starts the notifier again when it ends.
 */
final class FsNotifierReader extends WorkerThread {
    private final OsxFileMonitor monitor;

    FsNotifierReader(@NotNull OsxFileMonitor monitor) {
        super("File monitor macOS reader");
        this.monitor = monitor;
    }

    @Override
    protected void work() {
        try {
            while (true) {
                final String line = monitor.readResponse();
                if (line != null) {
                    final int space = line.indexOf(' ');
                    try {
                        monitor.processEvent(Integer.parseInt(line.substring(0, Math.max(space, 0))), line.substring(space + 1));
                    } catch (NumberFormatException e) {
                        OsxFileMonitor.LOG.warn("Unexpected notifier output: " + line);
                    }
                    continue;
                }
                synchronized (monitor.monitorLock) {
                    if (monitor.stopped) {
                        return;
                    }
                    monitor.clearPendingEvents();
                    monitor.startProcess();
                    if (monitor.process == null) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            OsxFileMonitor.LOG.error(e.getMessage(), e);
        }
    }
}
