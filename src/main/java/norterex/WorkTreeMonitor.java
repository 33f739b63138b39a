package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file monitor of a repository tab (RepoControls): watches the tab's work tree with the program's file monitor through
 * a {@link RefreshController} (which gathers the changes and waits for them to calm down) and tells its listeners on the
 * UI thread. What git itself writes into the repository while the tab reads it (the index, lock files, objects, logs)
 * doesn't count as a change.
 */
final class WorkTreeMonitor {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.fileMonitor");

    @NotNull private final FileMonitor2 monitor;
    @NotNull private final Executor executor;
    private final List<Runnable> listeners = new ArrayList<>();
    @Nullable private RefreshController controller;
    private boolean disposed;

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
        if (disposed) {
            return;
        }
        final Path realRoot;
        try {
            realRoot = FilePaths.toRealPath(root);
        } catch (IOException e) {
            LOG.error("Can't watch " + root + ": " + e.getMessage(), e);
            return;
        }
        if (controller != null) {
            controller.stop();
        }
        // the tab refreshes whether or not its window is the active one
        controller = new RefreshController(realRoot, monitor, () -> true, executor) {
            @Override
            protected boolean refresh(Set<FileChange> changes, boolean recursive) {
                Cleanup.asyncExec(() -> {
                    if (!disposed) {
                        new ArrayList<>(listeners).forEach(Runnable::run);
                    }
                });
                return true;
            }

            @Nullable
            @Override
            protected MonitorRegistration createMonitor(@NotNull Path path, @NotNull FileMonitor2 monitor,
                                                        @NotNull FileChangeListener receiver) throws IOException {
                final MonitorListener listener = event -> {
                    final RelativePath changed = MonitorRegistration.getRelativePath(path, event.getPath(), RelativePath.ROOT);
                    if (changed != null && counts(path, event.getPath())) {
                        receiver.fileChanged(changed, event.getKind(), event.getTime());
                    }
                };
                return monitor.watch(path, path, listener) ? new MonitorRegistration(monitor, path, listener) : null;
            }
        };
        controller.start();
    }

    void dispose() {
        Cleanup.assertEdt();
        disposed = true;
        if (controller != null) {
            controller.stop();
            controller = null;
        }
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
}
