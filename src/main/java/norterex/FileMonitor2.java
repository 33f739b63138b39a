/*
 * Picks a change-watching backend per platform and fans its events out to listeners registered per
 * directory. create chooses the Win32, Mac or NIO backend, or none. The constructor starts a
 * notifier thread that runs runListenerLoop, which blocks in the backend's waitForPendingChanges
 * and hands each FileEvent to dispatchEvent. watch and unwatch keep the directory-to-listener map
 * under the instance lock: the first listener of a directory adds a backend watch and the last one
 * removes it. collectChanges plants a trigger through the backend and waits until the listener
 * loop has fired it.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileMonitor2 {
  @NotNull
  private static final Logger LOG = LoggerFactory.getLogger("sc.file.monitor.main");

  private static final boolean ENABLED;
  private static final boolean SUSPENDED;

  /**
   * Read from fileMonitor.suspended, falling back to filemonitor.suspended. When true, create logs
   * that the monitor is suspended, and runListenerLoop drops event batches but still fires their
   * lock triggers.
   */
  private static final boolean TRACE_START2;
  @Nullable
  private static final String TRACE_START = normalizePath(Settings.getString("fileMonitor.tracePathStart", (String) null));
  @Nullable
  private static final String TRACE_END = normalizePath(Settings.getString("fileMonitor.tracePathEnd", (String) null));

  static {
    /* Detect whether JNA is available or not
     */
    boolean jnaFound = false;
    // ENABLED records only whether the JNA Library class can be loaded, through this class's
    // loader or the system loader if that is null. isEnabled reports it; create does not consult
    // it.
    try {
      ClassLoader classloader = FileMonitor2.class.getClassLoader();
      if (classloader == null) {
        classloader = ClassLoader.getSystemClassLoader();
      }
      if (classloader != null) {
        if (classloader.loadClass("com.sun.jna.Library") != null) {
          jnaFound = true;
        }
      }
    } catch (ClassNotFoundException ex) {
      jnaFound = false;
    }
    if (!jnaFound) {
      LOG.warn("JNA not present.");
    }

    ENABLED = jnaFound;
    // SUSPENDED holds the fileMonitor.enabled property value; create uses no backend when it is
    // false.
    SUSPENDED = new FileMonitorEnabledProperty().get();
    TRACE_START2 = Settings.getBoolean("fileMonitor.suspended", Settings.getBoolean("filemonitor.suspended", false));
  }

  public static boolean isEnabled() {
    return ENABLED;
  }

  @NotNull
  public static FileMonitor2 create(@Nullable Path workspaceRoot, @NotNull Path repositoryRoot, @NotNull ExcludeRules excludeRules, String name, Executor executor) {
    final FileMonitor backend;
    // With no backend, watch returns false after validating its arguments, collectChanges returns
    // false, and no notifier thread is started.
    if (!SUSPENDED) {
      backend = null;
      LOG.info("Filemonitor disabled.");
    } else if (Platform.isWindows()) {
      if (TRACE_START2) {
        LOG.info("Filemonitor suspended.");
      }
      backend = Win32FileMonitor.create(null, executor, name);
      LOG.info("Using Win32 filemonitor");
    } else if (Platform.isMac()) {
      if (TRACE_START2) {
        LOG.info("Filemonitor suspended.");
      }
      backend = OsxFileMonitor.create(workspaceRoot);
      LOG.info("Using Mac filemonitor");
    } else {
      if (TRACE_START2) {
        LOG.info("Filemonitor suspended.");
      }
      // NioFileMonitor.create returns null if its watch service or temp directory can't be
      // created, which leaves this monitor without a backend.
      backend = NioFileMonitor.create(repositoryRoot, excludeRules);
      LOG.info("Using Java-7 filemonitor");
    }

    final FileMonitor2 monitor2 = new FileMonitor2(backend);

    // Seeded so the inactivity check measures from creation. The task registered with Timers warns
    // only when listeners exist and lastActivityTime is more than 180000 ms old: last activity at
    // t=0 checked at t=200000 logs 200000ms.
    monitor2.lastActivityTime = System.currentTimeMillis();
    Timers.schedule(180_000L, () -> {
      final long lastChangeTime;
      synchronized (monitor2) {
        if (monitor2.watchers.isEmpty()) {
          return;
        }

        lastChangeTime = monitor2.lastActivityTime;
      }
      final long now = System.currentTimeMillis();
      if (lastChangeTime < now - 180_000) {
        LOG.warn("No file monitor activity in the last " + (now - lastChangeTime) + "ms.");
      }
    });

    return monitor2;
  }

  // Protected by this
  private final KeyedSets watchers;

  /**
   * Each collectChanges round enters and leaves it; isIdle false means another round is in
   * progress.
   */
  private final RefreshGate collector;
  private final FileMonitor backend;

  /**
   * Time of the last dispatched event, read by the inactivity check; guarded by this.
   */
  private long lastActivityTime;
  /**
   * Set only when watch gets an IOException from the backend, and never cleared.
   */
  private boolean disabled;

  FileMonitor2(@Nullable FileMonitor backend) {
    watchers = KeyedSets.create();
    collector = new RefreshGate(true);
    this.backend = backend;
    // The notifier thread runs runListenerLoop, so it exists only when there is a backend to wait
    // on.
    if (backend != null) {
      final Thread listener = new ListenerNotifierThread(this, "File monitor listener notifier");
      listener.setPriority(Thread.MAX_PRIORITY);
      listener.start();
    }
  }

  public synchronized boolean isDisabled() {
    return disabled;
  }

  /**
   * Starts watching the nearest existing directory of the given absolute real path.
   */
  public synchronized boolean watch(@NotNull final Path path, @NotNull Path triggerfileRoot, @NotNull final MonitorListener listener) throws IOException {
    // Validation runs before the backend check, so a relative path, or one that differs from
    // FilePaths.toRealPath, throws even without a backend.
    if (!CanonicalPaths.isAbsolute(path)) {
      throw new ConsistencyException("!absolute", path.toString() + " must be absolute");
    }

    final Path p = FilePaths.toRealPath(path);
    if (!Objects.equals(path, p)) {
      throw new ConsistencyException("!realPath", path.toString() + " must be the real path (" + p + ")");
    }
    // A trigger root on another file system is set to null and the watch goes ahead without it.
    if (!CanonicalPaths.isSameFileSystem(path, triggerfileRoot)) {
      LOG.warn("Trigger directory " + triggerfileRoot + " is on a different file system than " + path + " and thus won't be used.");
      triggerfileRoot = null;
    }

    if (backend == null) return false;

    try {

      /* Start listening on changes for file. Based on its parent to capture create/delete events.
       */
      Path rootPath = nearestExistingDirectory(path);
      if (rootPath == null) return false;

      final Set<MonitorListener> l = watchers.get(rootPath);

      final boolean first = l.isEmpty();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Scheduling watch on " + rootPath + " (watchers=" + (l.size() + 1) + ")");
      }
      // Only the first listener of a directory asks the backend to watch. If the backend refuses,
      // the listener isn't recorded and false is returned.
      if (first) {
        LOG.debug("Starting to watch " + rootPath);
        if (!backend.addWatch(rootPath, triggerfileRoot)) {
          LOG.debug("Can't watch " + rootPath);
          return false;
        }
      }

      watchers.put(rootPath, listener);
    } catch (IOException ex) {
      // An IOException from the backend marks the monitor disabled before it is rethrown.
      disabled = true;
      throw ex;
    }

    return true;
  }

  @Nullable
  private static Path nearestExistingDirectory(Path path) {
    Path res = Files.isDirectory(path) ? path : path.getParent();
    while (res != null && !Files.exists(res)) {
      res = res.getParent();
    }
    return res;
  }

  /**
   * Removes the listener; the watch is stopped when no listener is left.
   */
  public synchronized void unwatch(Path path, final MonitorListener listener) throws IOException {
    if (!CanonicalPaths.isAbsolute(path)) {
      throw new BootstrapException(path.toString() + " must be absolute");
    }

    if (backend == null) return;

    // The same nearest-directory mapping as watch finds the key the listener was stored under; a
    // listener not found there makes this a no-op.
    path = nearestExistingDirectory(path);
    final Set<MonitorListener> l = watchers.get(path);
    if (!watchers.remove(path, listener)) {
      return;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Unscheduling watch on " + path + " (watchers=" + l.size() + ")");
    }
    // Once the last listener is gone, the key is cleared and the backend watch removed.
    if (watchers.get(path).isEmpty()) {
      LOG.debug("Stopping to watch " + path);
      watchers.removeAll(path);
      backend.removeWatch(path);
    }
  }

  /**
   * Waits until the pending changes have been collected.
   * Could be blocked - use only in non-GUI thread.
   */
  public boolean collectChanges() throws IOException {
    if (backend == null) return false;

    LOG.debug("Collecting changes, pending trigger file count is " + backend.getPendingTriggerCount() + " (latestSeq=" + FileEvent.currentSequence() + ")");
    if (!collector.isIdle()) {
      LOG.info("Waiting for active collectNow to complete, pending trigger file count is " + backend.getPendingTriggerCount());
    }
    collector.enter();
    try {
      // The trigger travels through the backend like a file change. For NIO, addTrigger creates a
      // lock file whose event waitForPendingChanges pairs with the LockTrigger, and
      // runListenerLoop triggers it after dispatching that batch's events. A completed wait
      // therefore means the batch carrying the trigger was handled; the wait gives up after 2000
      // ms.
      final MonitorTarget target = new MonitorTarget(0);
      final boolean changed = backend.addTrigger(target);
      final boolean finished = target.await(2000L);

      if (!finished) {
        LOG.warn("Pausing waitForChanges did not work.");
        return false;
      }
      // This is the backend's addTrigger answer, not whether any file changed; for NIO it is false
      // only after disposal.
      return changed;
    } finally {
      // Leaving in finally keeps a timeout or exception from holding the gate.
      collector.leave();
      LOG.debug("Collecting changes finished (latestSeq=" + FileEvent.currentSequence() + ")");
    }
  }

  /**
   * Just shutdown the internal file-monitor.
   */
  public synchronized void stop() {
    if (backend == null) return;

    try {
      backend.dispose();
    } catch (IOException ex) {
      LOG.error(ex.getMessage(), ex);
    }
  }

  public synchronized void dispose() {
    if (backend == null) return;

    // Leaves the backend running and only logs its registered watches; stop is what shuts the
    // backend down.
    backend.logWatches();
  }

  final void runListenerLoop() {
    while (true) {
      final FileMonitor currentBackend;
      synchronized (this) {
        // The loop ends only when there is no backend. IO errors and null results are logged and
        // retried after a Sleeper pause.
        if (backend == null) return;
        currentBackend = backend;
      }

      final ChangeBatch results;
      try {
        results = currentBackend.waitForPendingChanges();
      } catch (IOException ex) {
        LOG.error(ex.getMessage());
        Sleeper.sleep(1.);
        continue;
      }

      if (results == null) {
        LOG.debug("waitForPendingChanges didn't return results.");
        Sleeper.sleep(1.);
        continue;
      }

      // A batch pairs the changed events with the lock triggers that became due in it.
      final Collection<FileEvent> changed = (Collection<FileEvent>) results.first;
      final Set<LockTrigger> locks = (Set<LockTrigger>) results.second;
      if (LOG.isDebugEnabled()) {
        LOG.trace("waitForPendingChanges results:");
        LOG.trace("  " + changed);
        LOG.trace("  " + locks);
      }

      long maxSeq = 0;
      try {
        // A continue inside this try still runs the finally block, so waiting collectChanges
        // callers are released even when a batch has no events or is ignored.
        if (changed.isEmpty()) {
          // locks will be triggered in finally
          continue;
        }

        if (TRACE_START2) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Ignoring events " + changed);
          }
          continue;
        }

        // Trace matching only logs; each event is dispatched whether or not it matches.
        for (final FileEvent change : changed) {
          if (TRACE_START != null && normalizePath(change.getPath().toString()).startsWith(TRACE_START)) {
            LOG.info("trace: " + change);
          } else if (TRACE_END != null && normalizePath(change.getPath().toString()).endsWith(TRACE_END)) {
            LOG.info("trace: " + change);
          }

          dispatchEvent(change);
          maxSeq = Math.max(maxSeq, change.getSequence());
        }

      } finally {
        // Locks fire after the batch's events have been dispatched, or when dispatch throws.
        // maxSeq, used only in the trace log, also covers their sequence numbers.
        for (final LockTrigger lock : locks) {
          lock.trigger();
          maxSeq = Math.max(maxSeq, lock.getSequenceNumber());
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.trace("Collected " + changed.size() + " and " + locks.size() + " semaphores (maxSeq=" + maxSeq + ";latestSeq=" + FileEvent.currentSequence() + ")");
      }

      Thread.yield();
    }
  }

  /**
   * Delivers one event to every watched directory it concerns. Listeners are called on copies of
   * the key and listener sets taken under the lock, so they run without this monitor held.
   */
  private void dispatchEvent(FileEvent change) {
    synchronized (this) {
      lastActivityTime = System.currentTimeMillis();
    }

    final Path path = change.getPath();
    if (!CanonicalPaths.isAbsolute(path)) {
      throw new BootstrapException(path.toString() + " must be absolute");
    }

    LOG.trace("file change event for " + path);

    List<Path> watchers1;

    // Copy under lock to prevent CME!
    synchronized (this) {
      watchers1 = new ArrayList<>(watchers.keySet());
    }

    for (final Path p : watchers1) {
      final FileEvent derivedChange;
      // Path.startsWith compares whole name elements, so /w/project is not under /w/proj. For
      // watched /w/proj, an event for /w/proj/src/A.java is passed on unchanged. A RECURSIVE event
      // for /w gives /w/proj's listeners a new RECURSIVE event for /w/proj, which takes its own
      // sequence number and joins the recent-event list.
      if (path.startsWith(p)) {
        // event occurred within watched directory
        derivedChange = change;
      } else if (p.startsWith(path) && change.getKind() == WatchScope.RECURSIVE) {
        // a watched directory was deleted or renamed
        derivedChange = new FileEvent(p, WatchScope.RECURSIVE);
      } else {
        continue;
      }

      List<MonitorListener> listeners1;

      // Copy under lock to prevent CME!
      synchronized (this) {
        listeners1 = new ArrayList<>(watchers.get(p));
      }
      for (final MonitorListener listener1 : listeners1) {
        listener1.handleEvent(derivedChange);
      }
    }
  }

  @Nullable
  private static String normalizePath(@Nullable String s) {
    return s != null ? s.toLowerCase().replace(File.separatorChar, '/') : null;
  }
}
