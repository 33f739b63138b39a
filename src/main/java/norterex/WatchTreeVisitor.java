/*
 * Handles each directory the walk reaches. It decides whether to descend and updates the monitor's
 * per-directory watch key and watch count, reading and writing them under the monitor's lock.
 */
package norterex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.WatchKey;

import org.jetbrains.annotations.NotNull;

/**
 * Registers a watch for each directory of a tree, skipping excluded directories. A directory that is
 * already watched gets one more watch count if {@code watchExisting}, else it is left alone.
 */
final class WatchTreeVisitor extends ErrorLoggingVisitor {
    private final NioFileMonitor monitor;
    private final DirectoryExclusion exclusion;
    private final boolean watchExisting;

    WatchTreeVisitor(@NotNull NioFileMonitor monitor, @NotNull DirectoryExclusion exclusion, boolean watchExisting) {
        this.monitor = monitor;
        this.exclusion = exclusion;
        this.watchExisting = watchExisting;
    }

    @Override
    @NotNull
    public FileVisitResult preVisitDirectory(@NotNull Object directory, @NotNull BasicFileAttributes attributes) throws IOException {
        final Path dir = (Path) directory;
        // Returning before any watch is taken, SKIP_SUBTREE also keeps the walk out of everything
        // below an excluded directory.
        if (exclusion.isDirectoryExcluded(dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        synchronized (monitor.lock) {
            final WatchKey existing = monitor.watchKeys.getKey(dir);
            final int count = monitor.watchKeys.getWatchCount(dir);
            // A key that is no longer valid counts as none, so the directory is registered anew
            // with the watch service.
            if (existing != null && existing.isValid()) {
                if (watchExisting) {
                    monitor.watchKeys.register(dir, existing, count + 1);
                }
            } else {
                // A re-registration keeps the old count, but never below 1: a count of 0 becomes
                // 1, and a left-over 3 stays 3.
                monitor.watchKeys.register(dir, dir.register(monitor.watchService, NioFileMonitor.KINDS), Math.max(count, 1));
            }
        }
        return FileVisitResult.CONTINUE;
    }
}
