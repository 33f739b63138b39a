package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FileMonitors {
    private FileMonitors() {
    }

    /** Watches the directory with the program's file monitor; null when the monitor can't watch it. */
    @Nullable
    static MonitorHandle create(@NotNull Path root, @NotNull FileMonitor2 monitor, @NotNull MonitorListener listener)
            throws IOException {
        Path path = FilePaths.toRealPath(root);
        if (!monitor.watch(path, path, listener)) {
            return null;
        }
        return () -> monitor.unwatch(path, listener);
    }
}
