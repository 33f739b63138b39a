/*
 * Change-watching backend built on the JDK WatchService. Directories are registered by walking
 * their trees with WatchTreeVisitor, and the registered keys live in watchKeys.
 * waitForPendingChanges blocks until keys are signalled, turns their events into FileEvents and
 * returns them with any lock triggers that arrived. Triggers are empty lock files created in a
 * private temp directory that is itself watched, so a trigger surfaces through the same event
 * stream as file changes. watchedPaths, watchKeys and pendingLocks are shared with the polling
 * thread and accessed under lock.
 */
package norterex;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NioFileMonitor implements FileMonitor {
  @NotNull
  static final Logger LOG = LoggerFactory.getLogger("sc.file.monitor.worker.nio");
  static final WatchEvent.Kind<?>[] KINDS = {StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
    StandardWatchEventKinds.ENTRY_MODIFY};

  /**
   * Created under workspaceRoot at construction; holds the lock files and is removed by dispose.
   */
  private final Path tempDirectory;
  final WatchService watchService;
  final Object lock;

  /**
   * Roots passed to addWatch; waitForPendingChanges rewatches those that are ancestors of an
   * excluded path.
   */
  private final Set<Path> watchedPaths;

  final WatchRegistry watchKeys;

  final Set<Path> rewatchPaths;

  /**
   * Maps a lock file path to its trigger, from addTrigger until that file's event is seen or an
   * overflow releases all of them.
   */
  private final Map<Path, LockTrigger> pendingLocks;
  private final ExcludeRules excludeRules;

  /**
   * Signals that the file monitor was disposed.
   */
  volatile boolean disposed;

  @Nullable
  public static FileMonitor create(@NotNull Path workspaceRoot, @NotNull ExcludeRules excludeRules) {
    // On failure returns null, which FileMonitor2 treats as having no backend.
    try {
      return new NioFileMonitor(workspaceRoot, excludeRules);
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      return null;
    }
  }

  private NioFileMonitor(@NotNull Path workspaceRoot, @NotNull ExcludeRules excludeRules) throws IOException {
    this.lock = new Object();
    this.watchedPaths = new HashSet<>();
    this.watchKeys = new WatchRegistry();

    this.rewatchPaths = new HashSet<>();
    this.pendingLocks = new HashMap<>();
    this.excludeRules = excludeRules;

    watchService = FileSystems.getDefault().newWatchService();
    // Lock files go in this directory, which is watched like any other tree, so their creation
    // events arrive through the same WatchService.
    tempDirectory = Files.createTempDirectory(workspaceRoot, "com.example.sc.filemonitor");

    /* Watch trigger file directory. */
    walkAndWatch(tempDirectory, true);

    /* Make sure this component is closed.
     */
    Tasks.addShutdownHook("NioWorker", () ->
    {
      // disposed is set first so addTrigger refuses new lock files while dispose removes the temp
      // directory.
      disposed = true;
      dispose();
    });
  }

  @Override
  public boolean addWatch(@NotNull Path path, @Nullable Path trigger) throws IOException {
    final long start = System.currentTimeMillis();
    LOG.info("Adding watch for '" + path + "', canonical: '" + CanonicalPaths.toCanonicalString(path, LOG) + "'");
    synchronized (lock) {
      // Recorded before walking so the root takes part in rewatching; if the walk fails,
      // walkAndWatch removes it again and rethrows.
      watchedPaths.add(path);
    }

    walkAndWatch(path, true);

    final long end = System.currentTimeMillis();
    LOG.info("  ... took " + (end - start) + "ms [" + path + "]");
    return true;
  }

  @Override
  public void removeWatch(@NotNull Path path) {
    final long start = System.currentTimeMillis();
    LOG.info("Removing watch for '" + path + "', canonical: '" + CanonicalPaths.toCanonicalString(path, LOG) + "'");

    final List<WatchKey> removed;
    // Keys are released from the registry under the lock but cancelled outside it.
    synchronized (lock) {
      watchedPaths.remove(path);
      /* Release the keys registered for the absolute path. */
      removed = watchKeys.release(path.toAbsolutePath());
    }
    cancelKeys(removed);

    final long end = System.currentTimeMillis();
    LOG.info("  ... took " + (end - start) + "ms [" + path + "]");
  }

  @Override
  public boolean addTrigger(@NotNull MonitorTarget callback) throws IOException {
    synchronized (lock) {
      if (disposed) return false;

      // The file is created while the lock is held, so the trigger is already in pendingLocks when
      // waitForPendingChanges tries to match the file's create event.
      final Path lockFile = Files.createTempFile(tempDirectory, "lock", null);
      pendingLocks.put(lockFile, LockTrigger.create(callback));
    }
    return true;
  }

  @Override
  public ChangeBatch waitForPendingChanges() throws IOException {
    /* The collected triggers and changes */
    final Set<LockTrigger> locks = new HashSet<>();
    final List<FileEvent> changePaths = new ArrayList<>();

    /* Trigger files to delete afterwards */
    final List<Path> dirtyPaths = new ArrayList<>();

    /* The paths for which the watches must be re-established. */
    final Set<Path> rewatchPaths = new HashSet<>();

    /* Whether the results should be returned to caller immediately.
     */
    boolean interrupted = false;

    /* The paths that were excluded during the modification detection. */
    final Set<Path> excludedPaths = new HashSet<>();

    /* The result to return if the loop breaked. */
    ChangeBatch result = null;

    /* Run until at least 1 change or trigger has been collected.
     */
    while (true) {
      final WatchKey key;
      // Once something is collected, a non-waiting poll drains keys that are already signalled,
      // and the loop ends at the first empty poll. Before that, 100 ms polls repeat, so the method
      // blocks until a change or trigger arrives.
      if (changePaths.size() > 0 || locks.size() > 0) {
        /* Already got some changes/locks. Just take all changes/locks that where available in that moment.
         * Hint: pull instead of take!
         */
        key = watchService.poll();
      } else {
        try {
          /* Not changed yet. Run or return null after timeout */
          key = watchService.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
          // An interrupt is swallowed and polling resumes.
          continue;
        }
      }

      if (key == null) {
        if (changePaths.size() <= 0 && locks.size() <= 0) {
          continue;
        }
        break;
      }

      final Path watchedRootPath;
      synchronized (this.lock) {
        watchedRootPath = watchKeys.getPath(key);
      }

      // Path can be null if the path was removed in unwatch
      if (watchedRootPath == null) {
        continue;
      }

      Check.assertTrue(watchedRootPath.isAbsolute());

      final List<Path> filteredEvents;
      final List<WatchEvent<?>> pollEvents = key.pollEvents();
      filteredEvents = new ArrayList<>(pollEvents.size());
      final Set<Path> createdFolders = new HashSet<>();
      final Set<Path> deletedPaths = new HashSet<>();

      /* A watcher event path is relative to the watched directory. Resolve it against the watched
       * root path to get the absolute path.
       */
      for (final WatchEvent<?> change : pollEvents) {
        final WatchEvent.Kind<?> kind = change.kind();
        if (!kind.equals(StandardWatchEventKinds.OVERFLOW)) {
          // Event contexts are relative names: context A.java on the key for /w/src gives
          // /w/src/A.java.
          final Path changePath = watchedRootPath.resolve((Path) change.context());
          if (LOG.isDebugEnabled()) {
            LOG.debug("Modification " + changePath + "(kind=" + kind + ")");
          }
          filteredEvents.add(changePath);

          /* A newly created directory must be watched as well.
           */
          if (kind == StandardWatchEventKinds.ENTRY_CREATE && FilePaths.isDirectoryNoFollow(changePath)) {
            walkAndWatch(changePath, true);
            createdFolders.add(changePath);
          } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            deletedPaths.add(changePath);
          }
        } else {
          // Events were lost, so all pending triggers are released and their files marked for
          // deletion. The batch becomes one RECURSIVE event for the key's root plus those locks;
          // events collected earlier in this call are not part of it.
          LOG.warn("FileMonitor overflow; everything is considered as dirty.");

          synchronized (this.lock) {
            dirtyPaths.addAll(pendingLocks.keySet());
            locks.addAll(pendingLocks.values());
            pendingLocks.clear();
          }

          result = new ChangeBatch(Collections.singleton(new FileEvent(watchedRootPath, WatchScope.RECURSIVE)), locks);
          interrupted = true;
          break;
        }
      }
      if (!interrupted) {
        synchronized (this.lock) {
          for (final Path path : filteredEvents) {
            /* Is this a trigger? */
            final LockTrigger trigger = pendingLocks.remove(path);
            if (trigger != null) {
              // The trigger takes the next FileEvent sequence at the moment it is matched, so it
              // sorts after events created before it.
              trigger.setSequenceNumber(FileEvent.currentSequence());
              locks.add(trigger);
              dirtyPaths.add(path);
              continue;
            }

            /* Is it a modification within base temp directory (like moving or deleting a subdirectory)? */
            if (path.getParent().equals(tempDirectory) || path.equals(tempDirectory)) {
              continue;
            }

            // Excluded paths are still reported; they only mark watched roots for rewatching.
            if (excludeRules.isExcluded(path)) {
              excludedPaths.add(path);
            }

            // ENTRY_MODIFY of /w/src/A.java gives ENTRY; ENTRY_CREATE of directory /w/src/new
            // gives RECURSIVE.
            final WatchScope eventKind = !createdFolders.contains(path) && !deletedPaths.contains(path) ? WatchScope.ENTRY : WatchScope.RECURSIVE;
            changePaths.add(new FileEvent(path, eventKind));
          }
        }
      }

      // reset re-arms the key; when it is no longer valid, its registry entry is dropped. After an
      // overflow this still runs before the loop breaks.
      final boolean valid = key.reset();
      if (!valid) {
        synchronized (this.lock) {
          watchKeys.unregisterKey(key);
        }
      }

      if (interrupted) {
        break;
      }

      /* Rewatch all watched paths that are ancestors of an excluded path.
       */
      synchronized (this.lock) {
        for (final Path excludedPath : excludedPaths) {
          for (final Path parent : watchedPaths) {
            if (PathRelations.getRelativePath(parent, excludedPath) != null) {
              rewatchPaths.add(parent);
            }
          }
        }
      }
    }

    if (!interrupted) {
      if (changePaths.size() > 0 || locks.size() > 0) {
        result = new ChangeBatch(changePaths, locks);
      }
    }

    // Lock files are deleted only after the batch is built; their delete events are then filtered
    // by the temp-directory check.
    deleteAll(dirtyPaths);
    /* Re-watch the collected paths.
     */
    for (final Path path : rewatchPaths) {
      LOG.info("Rewatching " + path);
      // Runs outside the lock, after the batch is complete, using walkAndWatch with watchExisting
      // false.
      walkAndWatch(path, false);
    }

    // result is non-null here: the loop exits only after something was collected or after an
    // overflow.
    return Check.assertNotNull(result, "result expected");
  }

  @Override
  public int getPendingTriggerCount() {
    synchronized (this.lock) {
      return pendingLocks.size();
    }
  }

  @Override
  public void dispose() {
    LOG.info("Disposing file monitor");

    final Path tempDirectory = this.tempDirectory;
    // Removes the temp directory's watch, deletes empty lock* files, then tries to delete the
    // directory, logging a warning if anything else keeps it from going.
    removeWatch(tempDirectory);

    /* Try to delete all remaining locks first.
     */
    for (final Path path : CanonicalPaths.listChildren(tempDirectory)) {
      if (FilePaths.getFileNameString(path).startsWith("lock") && FilePaths.getSize(path) == 0) {
        FilePaths.deleteFile(path);
      }
    }
    if (FilePaths.deleteFile(tempDirectory)) {
      LOG.info("Deleted " + tempDirectory);
    } else {
      LOG.warn("Couldn't delete " + tempDirectory);
    }
  }

  @Override
  public void logWatches() {
    synchronized (this.lock) {
      final Collection<WatchNode> nodes = watchKeys.getAllNodes();
      LOG.info("=== NIO monitor registered watches (" + nodes.size() + ") ===");
      // Nodes are listed sorted by ColorOrder.compare on their paths, each with its key's validity
      // and watchable.
      for (final WatchNode node : Joiner.sorted(nodes, (Comparator<WatchNode>) (o1, o2) -> ColorOrder.compare(o1.path, o2.path))) {
        final WatchKey key = Check.assertNotNull(node.key, "watch key expected");
        LOG.info(node.path + " [" + key.isValid() + "," + key.watchable() + "]");
      }
    }
  }

  private void walkAndWatch(@NotNull Path directory, boolean watchExisting) throws IOException {

    try {
      // Made absolute to match the absolute paths used by watchKeys and removeWatch.
      directory = directory.toAbsolutePath();
      DirectoryExclusion exclusion = excludeRules.getDirectoryExclusion(directory);
      // The walk gets the exclusion for its root and the watchExisting flag through
      // WatchTreeVisitor.
      Files.walkFileTree(directory, new WatchTreeVisitor(this, exclusion, watchExisting));
    } catch (IOException ex) {
      LOG.error(ex.getMessage(), ex);

      /* Remove the watches registered so far and let the caller decide what to do.
       */
      removeWatch(directory);
      throw ex;
    }
  }

  private static void deleteAll(List<Path> paths) {
    for (final Path path : paths) {
      // Each deletion result is ignored; a file that can't be deleted stays.
      FilePaths.deleteFile(path);
    }
  }

  private static void cancelKeys(@NotNull Collection<WatchKey> keys) {
    for (final WatchKey key : keys) {
      key.cancel();
    }
  }
}
