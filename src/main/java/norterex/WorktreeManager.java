/*
 * Tracks work tree roots by path, each in a RootEntry holding whether it is open, its last
 * RootState (root, dependents, label, stamp), its own file monitor and refresh bookkeeping. open
 * and close flip the open flag. registerRefresh stores a reporter's new state and starts refreshes
 * of related roots. Refreshes are throttled per entry, run as RootRefreshTask on refreshExecutor,
 * and end back on the display thread in onRefreshCompleted, where notifyChanges tells open roots
 * about changed labels, dependents or stamps. Roots that are registered but not open get a file
 * monitor, built on monitorExecutor and installed on the display thread.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorktreeManager implements WorktreeApi {

  static final Logger LOG = LoggerFactory.getLogger("norterex.worktree.manager");

  /**
   * Raw map from Path to RootEntry, touched on the event thread. An entry is current only while
   * roots.get(path) == entry; callbacks test this to ignore entries removed or replaced in the
   * meantime.
   */
  private final Map roots;

  @NotNull
  private final WorktreeStore worktreeStore;

  @NotNull
  private final ConfigStore settings;

  @NotNull
  private final FileMonitor2 monitorFactory;

  @NotNull
  private final Executor monitorExecutor;

  @NotNull
  private final Executor refreshExecutor;

  @NotNull
  private final EdtExecutor displayHandle;

  @NotNull
  private final WorktreeNotifier notifier;

  /**
   * Read on every delayFor call, so a changed value applies to the next scheduling decision.
   */
  private static final PropDescBase minRefreshTimeProp = new MinRefreshTimeProp();

  private static final PropDescBase defaultProp = new DefaultRefreshTimeProp();

  public WorktreeManager(
      @NotNull final WorktreeStore worktreeStore,
      @NotNull final ConfigStore settings,
      @NotNull final FileMonitor2 monitorFactory,
      @NotNull final Executor monitorExecutor,
      @NotNull final EdtExecutor displayHandle,
      @NotNull final WorktreeNotifier notifier) {
    if (worktreeStore == null) {
      failNotNull(0);
    }

    if (settings == null) {
      failNotNull(1);
    }

    if (monitorFactory == null) {
      failNotNull(2);
    }

    if (monitorExecutor == null) {
      failNotNull(3);
    }

    if (displayHandle == null) {
      failNotNull(4);
    }

    if (notifier == null) {
      failNotNull(5);
    }


    this.roots = new HashMap();
    this.worktreeStore = worktreeStore;
    this.settings = settings;
    this.monitorFactory = monitorFactory;
    this.monitorExecutor = monitorExecutor;
    // Refresh tasks run on the same underlying executor as monitor work, wrapped in a
    // ThrottledExecutor configured with the value of DefaultRefreshTimeProp.
    this.refreshExecutor = new ThrottledExecutor(monitorExecutor, defaultProp.getValue());
    this.displayHandle = displayHandle;
    this.notifier = notifier;
  }

  /** The program's file monitor, which the open repositories' models watch their work trees with. */
  @NotNull
  public FileMonitor2 getFileMonitor() {
    return this.monitorFactory;
  }

  @Override
  @Nullable
  public Integer getStamp(@NotNull final Path root) {
    if (root == null) {
      failNotNull(6);
    }

    RootEntry entry = (RootEntry)this.roots.get(root);
    RootState state = entry != null ? entry.state : null;
    // Null when the root is unregistered or has not finished a refresh yet.
    return state != null ? state.stamp : null;
  }

  @NotNull
  public Set findRoots(@NotNull final Path root, final boolean open) {
    if (root == null) {
      failNotNull(7);
    }

    Set result = new HashSet();

    Set keys = this.roots.keySet();

    for (Object aKey : keys) {
      Path key = (Path)aKey;
      RootEntry entry = (RootEntry)this.roots.get(key);
      // Keeps registered paths under the given root whose open flag equals the open argument.
      if ((entry != null) && entry.open == open && CanonicalPaths.isUnder(key, root)) {
        result.add(key);
      }
    }

    if (result == null) {
      failNotNull(8);
    }

    return result;
  }

  public void open(@NotNull final Path root) {
    if (root == null) {
      failNotNull(9);
    }

    Cleanup.assertEdt();

    // Opening creates the entry when needed; reconfigureMonitoring then disposes any monitor of
    // its own, since open entries are not monitored here.
    RootEntry entry = (RootEntry)this.roots.computeIfAbsent(root, (p) -> new RootEntry(root));
    entry.open = true;
    reconfigureMonitoring(entry);

    logState("open");
  }

  public void close(@NotNull final Path root) {
    if (root == null) {
      failNotNull(10);
    }

    Cleanup.assertEdt();

    RootEntry entry = (RootEntry)this.roots.computeIfAbsent(root, (p) -> new RootEntry(root));
    entry.open = false;
    // Pruning runs before reconfigureMonitoring, so a root removed by the prune has its monitor
    // disposed instead of a new one being started.
    pruneUnused();
    reconfigureMonitoring(entry);

    logState("close");
  }

  public void registerRefresh(@NotNull final ConversationRef ref, @Nullable final Integer stamp) {
    if (ref == null) {
      failNotNull(11);
    }

    Cleanup.assertEdt();

    final Path reporter = ref.getPath();

    LOG.debug("Registering refresh of " + reporter);

    final RootEntry reporterEntry = (RootEntry)this.roots.get(reporter);
    // Reports from unregistered roots are ignored entirely, and no state is stored for them.
    if (reporterEntry == null) {
      return;
    }

    final WorktreeTree tree = WorktreeTree.of(ref);
    if (tree == null) {
      return;
    }

    final Set treeEntries = tree.getPaths();
    for (final Object treeEntry1 : treeEntries) {
      Path treeEntry = (Path)treeEntry1;
      if (!tree.isExcluded(treeEntry)) {
        RootEntry treeRootEntry = (RootEntry)this.roots.get(treeEntry);

        if (treeRootEntry == null) {
          // An unregistered path cannot be the reporter, because the reporter's entry was found
          // above.
          Check.require(!Objects.equals(reporter, treeEntry));

          final RootEntry absentRootEntry = (RootEntry)this.roots.computeIfAbsent(treeEntry, (p) -> new RootEntry(treeEntry));
          reconfigureMonitoring(absentRootEntry);

          LOG.debug("Trigger refresh of " + treeEntry + " by " + reporter);

          requestRefresh(absentRootEntry);
        } else {
          // A known entry is refreshed only when it is not the reporter and has never refreshed
          // (no state, no task); otherwise its own monitor and refreshes keep it current.
          if (!Objects.equals(reporter, treeEntry) && (treeRootEntry.state == null && treeRootEntry.refreshTask == null)) {
            LOG.debug("Trigger refresh of " + treeEntry + " by " + reporter);

            requestRefresh(treeRootEntry);
          }
        }
      }
    }

    if (stamp == null) {
      return;
    }

    final String label = WorktreeTree.labelOf(ref);

    final RootState oldState = reporterEntry.state;
    final RootState newState = new RootState(tree.getRoot(), tree.getDependents(), label, stamp);

    reporterEntry.state = newState;
    // The first state recorded for a reporter is stored without notifying anyone.
    if (oldState == null) {
      return;
    }

    notifyChanges(reporter, oldState, newState, tree);
  }

  public void notifyDependents(@NotNull final Path root) {
    if (root == null) {
      failNotNull(12);
    }

    Cleanup.assertEdt();

    RootEntry rootEntry = (RootEntry)this.roots.get(root);
    if (rootEntry == null) {
      return;
    }

    RootState state = rootEntry.state;
    if (state == null) {
      return;
    }

    // Targets are the state's dependents plus its root, minus the root itself. For state.root M
    // and dependents {A, B}, the root R notifies M, A and B, but only those that are open and have
    // a state.
    Set deps = Joiner.except(
        Joiner.concat(new Collection[]{state.dependents, Set.of(state.root)}),
        Set.of(root));
    for (Object dep1 : deps) {
      Path dep = (Path)dep1;
      RootEntry entry = (RootEntry)this.roots.get(dep);
      RootState otherState = entry != null ? entry.state : null;
      if (otherState != null && entry.open) {
        LOG.debug("Notify " + dep + " by " + root);

        this.notifier.notifyWorktreeChanged(dep, root, true, false);
      }
    }
  }

  public boolean isIgnored(@NotNull Path path) {
    if (path == null) {
      failNotNull(13);
    }

    return this.worktreeStore.isIgnored(path);
  }

  public void delete(@NotNull Path path) {
    if (path == null) {
      failNotNull(14);
    }

    this.worktreeStore.delete(path);
    // Runs after the deletion and relies on the deleted path's state still being in the map.
    notifyDependents(path);
  }

  private void pruneUnused() {
    Set actualRoots = new HashSet();

    // Both passes iterate over a copy of the keys, so removing entries in the second pass does not
    // disturb the iteration.
    Set snapshot = new HashSet(this.roots.keySet());

    for (final Object aSnapshot : snapshot) {
      Path path = (Path)aSnapshot;
      RootEntry entry = (RootEntry)this.roots.get(path);
      RootState state = entry.state;
      if ((state != null) && entry.open) {
        // Collects the roots that at least one open entry belongs to.
        actualRoots.add(state.root);
      }

    }

    for (final Object aSnapshot : snapshot) {
      Path path = (Path)aSnapshot;
      RootEntry entry = (RootEntry)this.roots.get(path);

      RootState state = entry.state;
      // Entries without a state are never pruned. For an open A with root M, a closed B with root
      // M stays, while a closed C with root N and no open member of N is removed.
      if ((state != null) && !actualRoots.contains(state.root)) {
        this.roots.remove(path);
        reconfigureMonitoring(entry);
      }
    }
  }

  // Only entries that are registered and not open get a file monitor of their own.
  private void reconfigureMonitoring(@NotNull final RootEntry entry) {
    if (entry == null) {
      failNotNull(15);
    }

    Cleanup.assertEdt();

    final Path root = entry.path;

    if (!this.displayHandle.isDisposed() && (!entry.open && this.roots.get(root) == entry)) {
      // Creating the monitor may do IO, so it runs on monitorExecutor and only the installation
      // goes back to the display thread.
      this.monitorExecutor.execute(() -> {
        MonitorSession session = new MonitorSession(this, 300, false, displayHandle, entry);
        try {
          // An IOException here is only logged, and the entry stays without a monitor.
          MonitorHandle handle = FileMonitors.create(root, this.monitorFactory, event -> session.onFileChanged());

          Cleanup.asyncExec(() -> {
            // Any earlier monitor is disposed before a new one is installed.
            if (entry.monitor != null) {
              disposeMonitor(entry.monitor);
              entry.monitor = null;
            }

            // The condition is checked again because the entry may have been opened or removed, or
            // the display disposed, while the monitor was being built; a monitor that lost that
            // race is disposed.
            if (!this.displayHandle.isDisposed() && (!entry.open && this.roots.get(root) == entry)) {
              entry.monitor = handle;
              logState("reconfigure-file-monitoring (" + root + ")");
            } else if (handle != null) {
              if (displayHandle.isDisposed()) {
                LOG.info("Disposing file monitoring for closed window.");
              }
              disposeMonitor(handle);
            }
          });
        } catch (IOException e) {
          LOG.error(e.getMessage(), e);
        }
      });
    } else {
      MonitorHandle handle = entry.monitor;
      if (handle != null) {
        disposeMonitor(handle);
        entry.monitor = null;
      }
    }
  }

  private void disposeMonitor(@NotNull final MonitorHandle handle) {
    if (handle == null) {
      failNotNull(16);
    }

    Cleanup.assertEdt();

    // Closing runs on monitorExecutor so the display thread never waits on it; failures are
    // logged.
    this.monitorExecutor.execute(() -> {
      try {
        handle.close();
      } catch (IOException e) {
        LOG.error(e.getMessage(), e);
      }
    });
  }

  private void notifyChanges(@NotNull final Path reporter, @Nullable final RootState oldState,
                             @NotNull final RootState newState, @NotNull final WorktreeTree tree) {
    if (reporter == null) {
      failNotNull(17);
    }

    if (newState == null) {
      failNotNull(18);
    }

    if (tree == null) {
      failNotNull(19);
    }

    // Equal states notify no one and skip the state log.
    if (Objects.equals(oldState, newState)) {
      return;
    }

    // With no old state this is true whenever the new stamp is non-null.
    boolean stampUpdated = !Objects.equals(oldState != null ? oldState.stamp : null, newState.stamp);

    // Sorting keeps the order of notifications stable between runs.
    List treeEntries = (List)tree.getPaths()
        .stream()
        .filter((p) -> p.equals(reporter) ? false : true)
        .sorted(Comparator.naturalOrder())
        .toList();

    for (final Object treeEntry1 : treeEntries) {
      Path treeEntry = (Path)treeEntry1;
      RootEntry treeRootEntry = (RootEntry)this.roots.get(treeEntry);
      RootState treeState = treeRootEntry != null ? treeRootEntry.state : null;

      if (treeState == null) {
        continue;
      }

      boolean labelChanged;
      boolean branchCheckedOutChanged;

      labelChanged = !Objects.equals(oldState != null ? oldState.label : null, newState.label);

      if (labelChanged) {
        // A label change counts only when the receiver's own label differs from the new one. For
        // old "x", new "y" and receiver label "y" it stays false.
        labelChanged = !Objects.equals(newState.label, treeState.label);
      }

      // Needs an old state, and counts only when the receiver's dependents differ from the new
      // dependents.
      branchCheckedOutChanged = oldState != null && !Objects.equals(oldState.dependents, newState.dependents);

      if (branchCheckedOutChanged) {
        branchCheckedOutChanged = !Objects.equals(treeState.dependents, newState.dependents);
      }

      // Closed entries are never notified, and open ones only when at least one of the three flags
      // is set.
      if (!labelChanged && !branchCheckedOutChanged && !stampUpdated || !treeRootEntry.open) {
        continue;
      }

      LOG.debug("Notify " + treeEntry + " by " + reporter);

      this.notifier.notifyWorktreeChanged(treeEntry, reporter, labelChanged | branchCheckedOutChanged, stampUpdated);
    }

    logState("refreshed (" + reporter + ")");
  }

  void requestRefresh(@NotNull final RootEntry entry) {
    if (entry == null) {
      failNotNull(20);
    }

    Cleanup.assertEdt();

    // A running refresh is followed by another one through pendingRequests; a queued run has not
    // read anything yet, so it covers this request too.
    if (entry.refreshTask != null) {
      if (entry.refreshTask.isRunning()) {
        LOG.debug("Refresh of " + entry.path + " already running. Following up later.");
        entry.pendingRequests += 1;
      } else {
        LOG.debug("Refresh of " + entry.path + " already queued. Dropping request.");
      }
    } else {
      // A positive count means a run is already scheduled, and the request is folded into it.
      if (entry.scheduledRequests > 0) {
        LOG.debug("Refresh of " + entry.path + " already scheduled. Dropping request.");
        entry.scheduledRequests += 1;
      } else {
        // lastDelay holds the start time of the last completed refresh. With a minimum of 10000, a
        // start at 50000 and now at 53000, the delay is 7000.
        long delay = delayFor(entry.lastDelay);
        if ((entry.lastDelay > 0L) && (delay > 0L)) {
          scheduleRefresh(entry, delay);
        } else {
          // With no earlier refresh, or once the minimum interval has passed, a fixed delay of
          // 1200 ms is used.
          scheduleRefresh(entry, 1200L);
        }
      }
    }
  }

  private long delayFor(long lastDelay) {
    return Math.max(0L, lastDelay + minRefreshTimeProp.getValue() - System.currentTimeMillis());
  }

  private void scheduleRefresh(@NotNull final RootEntry entry, final long delay) {
    if (entry == null) {
      failNotNull(21);
    }

    LOG.debug("Scheduling refresh of " + entry.path + " in " + delay + "ms");
    entry.schedule((int)delay + 1, () -> {
      LOG.debug("Running refresh for " + entry.path + " handling " + entry.scheduledRequests + " requests.");
      entry.scheduledRequests = 0;
      // A run whose entry was removed or replaced in the meantime starts nothing.
      if (roots.get(entry.path) == entry) {
        startRefresh(entry);
      }
    }, this.displayHandle);
  }

  private void startRefresh(@NotNull final RootEntry entry) {
    if (entry == null) {
      failNotNull(22);
    }

    Cleanup.assertEdt();

    final Path root = entry.path;
    // The task is stored before it is queued, so requestRefresh sees it as queued or running. Its
    // completion callback arrives on a worker thread and is forwarded to the display thread.
    entry.refreshTask = new RootRefreshTask(root, this.settings, (startMs, result) -> {
      Cleanup.asyncExec(() -> onRefreshCompleted(entry, startMs, result), this.displayHandle);
    });

    LOG.debug("Queueing refresh of " + entry.path + ".");
    this.refreshExecutor.execute(entry.refreshTask);
  }

  private void onRefreshCompleted(@NotNull final RootEntry entry, final long startMs, @NotNull final RefreshResult result) {
    if (entry == null) {
      failNotNull(23);
    }

    if (result == null) {
      failNotNull(24);
    }

    Cleanup.assertEdt();

    LOG.debug("Refresh of " + entry.path + " completed.");

    final Path root = entry.path;

    // Records this refresh's start time, which delayFor uses to throttle the next refresh.
    entry.lastDelay = startMs;

    // A stale entry gets no state update and no follow-up refresh.
    if (this.roots.get(root) != entry) {
      entry.refreshTask = null;
      return;
    }
    try {
      if (result.cancelled) {
        return;
      }

      final WorktreeTree newTree = result.tree;
      // A result without label or tree removes the root; reconfigureMonitoring then disposes its
      // monitor because the entry is no longer current.
      if ((result.label == null) || (newTree == null)) {
        entry.refreshTask = null;

        this.roots.remove(root);
        reconfigureMonitoring(entry);

        logState("obsolete entry removed (" + root + ")");

        return;
      }

      RootState oldState = entry.state;
      entry.state = new RootState(newTree.getRoot(), newTree.getDependents(), result.label, result.stamp);

      LOG.debug("Refresh of " + entry.path + " - notifying listeners.");

      notifyChanges(root, oldState, entry.state, newTree);

    } finally {
      // Runs on every path, cancelled and removed ones included; after a removal the identity
      // check below prevents any follow-up.
      entry.refreshTask = null;

      if ((entry.pendingRequests > 0) && (this.roots.get(root) == entry)) {
        LOG.debug("Trigger pending refresh of " + root + " due to " + entry.pendingRequests + " requests.");

        entry.pendingRequests = 0;

        // If the minimum interval since this refresh started has already passed, the follow-up
        // starts at once.
        long delay = delayFor(startMs);
        if (delay > 0L) {
          scheduleRefresh(entry, delay);
        } else {
          startRefresh(entry);
        }
      }
    }
  }

  private void logState(@NotNull final String reason) {
    if (reason == null) {
      failNotNull(25);
    }

    List paths = this.roots.keySet().stream().sorted(Comparator.naturalOrder()).toList();

    LOG.info(reason + " [" + paths.size() + " roots registered]");

    for (final Object path1 : paths) {
      Path path = (Path)path1;
      RootEntry entry = (RootEntry)this.roots.get(path);

      StringBuilder builder = new StringBuilder();
      boolean open = entry.open;
      boolean monitored = entry.monitor != null;
      // Flags: "!" means open and monitored, "O" open only, "m" monitored only, "?" neither; "*"
      // marks a state whose stamp is above zero.
      if (open && monitored)
        builder.append("!");
      else if (open)
        builder.append("O");
      else if (monitored)
        builder.append("m");
      else {
        builder.append("?");
      }

      builder.append(entry.state != null && entry.state.stamp > 0 ? "*" : " ");
      builder.append(" ");

      LOG.info("  " + builder.toString() + path + (entry.state != null ? new StringBuilder(": ").append(entry.state).toString() : ""));
    }
  }


  /**
   * Code 8 is findRoots' null return and raises IllegalStateException. Every other code reports
   * the position of the null parameter in its method; for example, 18 is notifyChanges' newState,
   * argument 2.
   */
  private static void failNotNull(int i) {
    if (i == 8) {
      throw new IllegalStateException("@NotNull method must not return null");
    }

    String argument;
    switch (i) {
      case 1:
        argument = "1";
        break;
      case 2:
      case 18:
      case 24:
        argument = "2";
        break;
      case 3:
      case 19:
        argument = "3";
        break;
      case 4:
        argument = "4";
        break;
      case 5:
        argument = "5";
        break;
      default:
        argument = "0";
        break;
    }

    throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", argument));
  }
}
