package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Watches the work trees of a repository tab with the program's file monitor and reports their changes once they have calmed
 * down: whether git's refs or HEAD changed (then commits are reloaded) and which work-tree paths changed.
 */
final class RepoFileMonitor {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.std.model.monitor");
    // changes are reported after no further event came for this long
    private static final long CALM_DOWN_MILLIS = 300;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("NorteRex model file monitor").daemon().factory());

    /** Hears the changes of a root: {@code immediate} when git's refs or HEAD changed. */
    interface ChangeHandler {
        void changed(boolean immediate, @NotNull Collection<ScopedPath> paths, @NotNull Path root);
    }

    /** Leaves out the changed paths that need no refresh; {@code complete} when the paths are all that changed. */
    interface PathFilter {
        @NotNull
        Set<Path> filter(@NotNull Set<Path> paths, boolean complete);
    }

    /** What a refresh after resumed monitoring has to cover. */
    record Plan(boolean roots, @NotNull Collection<ScopedPath> known, @NotNull Collection<ScopedPath> pending) {
        /** The paths to refresh: the known changes and those that came in meanwhile, as asked. */
        @NotNull
        Collection<ScopedPath> paths(boolean withKnown, boolean withPending) {
            Set<ScopedPath> result = new HashSet<>();
            if (withKnown) {
                result.addAll(known);
            }
            if (withPending) {
                result.addAll(pending);
            }
            return result;
        }
    }

    private final @Nullable FileMonitor2 monitor;
    private final @NotNull ChangeHandler handler;
    private final @NotNull PathFilter filter;
    private final @NotNull Executor executor;

    // guarded by this
    private final Map<Path, MonitorHandle> watches = new HashMap<>();
    private final Map<Path, Map<Path, WatchScope>> pending = new HashMap<>();
    private boolean flushScheduled;

    /** Without a monitor (the program's file monitor is off) nothing is watched and only explicit refreshes happen. */
    RepoFileMonitor(@Nullable FileMonitor2 monitor, @NotNull ChangeHandler handler, @NotNull PathFilter filter, @NotNull Executor executor) {
        this.monitor = monitor;
        this.handler = handler;
        this.filter = filter;
        this.executor = executor;
    }

    void watch(@NotNull RepoPaths roots) {
        Path root = roots.getPath();
        synchronized (this) {
            if (monitor == null || watches.containsKey(root)) {
                return;
            }
        }
        MonitorHandle handle;
        try {
            handle = FileMonitors.create(root, monitor, event -> onEvent(root, event));
        } catch (IOException e) {
            LOG.warn("Could not watch " + root + ": " + e.getMessage());
            return;
        }
        if (handle == null) {
            LOG.info("File monitor can't watch " + root);
            return;
        }
        synchronized (this) {
            if (!watches.containsKey(root)) {
                watches.put(root, handle);
                return;
            }
        }
        close(handle);
    }

    void unwatch(@NotNull RepoPaths roots) {
        MonitorHandle handle;
        synchronized (this) {
            handle = watches.remove(roots.getPath());
            pending.remove(roots.getPath());
        }
        if (handle != null) {
            close(handle);
        }
    }

    synchronized boolean isWatching(@NotNull Collection<RepoPaths> roots) {
        for (RepoPaths root : roots) {
            if (root == null || !watches.containsKey(root.getPath())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the roots up (again) after a command changed them: the plan tells whether a root was not watched before and hands
     * over the known changes with the ones that came in and were not reported yet.
     */
    @NotNull
    Plan plan(@NotNull RepoPaths roots, @NotNull Set<Path> knownChanges) {
        Path root = roots.getPath();
        boolean wasWatched;
        Map<Path, WatchScope> events;
        synchronized (this) {
            wasWatched = monitor == null || watches.containsKey(root);
            events = pending.remove(root);
        }
        if (!wasWatched) {
            watch(roots);
        }
        List<ScopedPath> known = new ArrayList<>();
        for (Path path : knownChanges) {
            ScopedPath scoped = toScoped(root, path.isAbsolute() ? path : root.resolve(path), WatchScope.EXACT);
            if (scoped != null) {
                known.add(scoped);
            }
        }
        Collection<ScopedPath> pendingPaths = events != null ? classify(root, events).paths : List.of();
        return new Plan(!wasWatched, known, pendingPaths);
    }

    private void onEvent(@NotNull Path root, @NotNull FileEvent event) {
        synchronized (this) {
            if (!watches.containsKey(root)) {
                return;
            }
            pending.computeIfAbsent(root, r -> new HashMap<>()).merge(event.getPath(), event.getKind(), WatchScope::merge);
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        TIMER.schedule(() -> executor.execute(this::flush), CALM_DOWN_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void flush() {
        Map<Path, Map<Path, WatchScope>> events;
        synchronized (this) {
            flushScheduled = false;
            events = new HashMap<>(pending);
            pending.clear();
        }
        for (Map.Entry<Path, Map<Path, WatchScope>> entry : events.entrySet()) {
            Path root = entry.getKey();
            Set<Path> kept = filter.filter(entry.getValue().keySet(), true);
            Map<Path, WatchScope> changes = new HashMap<>(entry.getValue());
            changes.keySet().retainAll(kept);
            Changes classified = classify(root, changes);
            if (classified.immediate || !classified.paths.isEmpty()) {
                handler.changed(classified.immediate, classified.paths, root);
            }
        }
    }

    private record Changes(boolean immediate, @NotNull Set<ScopedPath> paths) {
    }

    /** Splits the changed paths into changes of git's refs and HEAD and changed work-tree paths; object and lock files don't count. */
    @NotNull
    private static Changes classify(@NotNull Path root, @NotNull Map<Path, WatchScope> changes) {
        Path gitDir = root.resolve(".git");
        boolean immediate = false;
        Set<ScopedPath> paths = new HashSet<>();
        for (Map.Entry<Path, WatchScope> change : changes.entrySet()) {
            Path path = change.getKey();
            if (path.startsWith(gitDir)) {
                Path inside = gitDir.relativize(path);
                String name = path.getFileName() != null ? path.getFileName().toString() : "";
                if (inside.toString().isEmpty() || name.endsWith(".lock") || inside.startsWith("objects") || inside.startsWith("logs")) {
                    continue;
                }
                if (inside.startsWith("index")) {
                    // the staged changes: the whole work tree's state against the index is read again
                    paths.add(new ScopedPath(RelativePath.ROOT, WatchScope.ALL));
                } else {
                    immediate = true;
                }
                continue;
            }
            ScopedPath scoped = toScoped(root, path, change.getValue());
            if (scoped != null) {
                paths.add(scoped);
            }
        }
        return new Changes(immediate, paths);
    }

    @Nullable
    private static ScopedPath toScoped(@NotNull Path root, @NotNull Path path, @NotNull WatchScope scope) {
        if (!path.startsWith(root)) {
            return null;
        }
        String relative = root.relativize(path).toString().replace('\\', '/');
        return new ScopedPath(relative.isEmpty() ? RelativePath.ROOT : RelativePath.of(relative), scope);
    }

    private static void close(@NotNull MonitorHandle handle) {
        try {
            handle.close();
        } catch (IOException e) {
            LOG.warn("Could not stop watching: " + e.getMessage());
        }
    }
}
