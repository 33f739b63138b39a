package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file monitor of a repository tab (RepoControls): watches the tab's work tree with the program's file monitor and
 * tells its listeners on the UI thread once a burst of changes is over. What git itself writes into the repository
 * while the tab reads it (the index, lock files, objects, logs) doesn't count as a change.
 */
final class WorkTreeMonitor {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.fileMonitor");
    private static final int DELAY_MS = 300;

    @NotNull private final FileMonitor2 monitor;
    @NotNull private final Executor executor;
    private final List<Runnable> listeners = new ArrayList<>();
    @Nullable private MonitorHandle handle;
    private boolean disposed;
    private boolean pending;

    WorkTreeMonitor(@NotNull FileMonitor2 monitor, @NotNull Executor executor) {
        this.monitor = monitor;
        this.executor = executor;
    }

    void addListener(@NotNull Runnable listener) {
        Cleanup.assertEdt();
        listeners.add(listener);
    }

    /** Starts watching the work tree (in the background: the monitor walks all its folders). */
    void watch(@NotNull Path root) {
        Cleanup.assertEdt();
        executor.execute(() -> {
            MonitorHandle created;
            try {
                final Path realRoot = FilePaths.toRealPath(root);
                created = FileMonitors.create(realRoot, monitor, event -> onEvent(realRoot, event.getPath()));
            } catch (IOException e) {
                LOG.error("Can't watch " + root + ": " + e.getMessage(), e);
                return;
            }
            Cleanup.asyncExec(() -> {
                if (disposed) {
                    close(created);
                } else {
                    close(handle);
                    handle = created;
                }
            });
        });
    }

    void dispose() {
        Cleanup.assertEdt();
        disposed = true;
        close(handle);
        handle = null;
    }

    private void onEvent(@NotNull Path root, @NotNull Path path) {
        if (!counts(root, path)) {
            return;
        }
        synchronized (this) {
            if (pending) {
                return;
            }
            pending = true;
        }
        Cleanup.invokeDelayed(DELAY_MS, () -> {
            synchronized (this) {
                pending = false;
            }
            if (!disposed) {
                for (Runnable listener : new ArrayList<>(listeners)) {
                    listener.run();
                }
            }
        });
    }

    private static boolean counts(@NotNull Path root, @NotNull Path path) {
        if (!path.startsWith(root)) {
            return true;
        }
        final Path relative = root.relativize(path);
        if (relative.getNameCount() < 2 || !relative.getName(0).toString().equals(".git")) {
            return true;
        }
        final String name = relative.getName(1).toString();
        return !name.equals("index") && !name.equals("objects") && !name.equals("logs")
                && !relative.getFileName().toString().endsWith(".lock");
    }

    private static void close(@Nullable MonitorHandle handle) {
        if (handle == null) {
            return;
        }
        try {
            handle.close();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
