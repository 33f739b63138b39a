/*
 * Base class for per-directory refresh controllers. File-change events collect in a pending map,
 * and a one-second UI timer moves them into a ChangeBuffer. The timer then calls the subclass
 * refresh with a snapshot and commits it only if nothing was added meanwhile. All instances sit in
 * a static list used by fireChange, refreshAll and a frame-activation listener. Timed refreshes
 * are throttled by pause nesting, the activity check, two CalmDownTimers and optional CPU-load
 * sampling. start and stop run on the executor.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import com.miratra.q.core.prop.BooleanProp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RefreshController implements FileChangeListener {
	/**
	 * Cap on pending entries here and in ChangeBuffer; reaching it collapses the entries to root
	 * with infinite scope.
	 */
	static final int maxCacheSize = Settings.getInt("fileMonitor.maximumCacheSize", 100, Integer.MAX_VALUE, 10000);

	private static final List<RefreshController> controllers = new ArrayList<>();

	static final Logger log = LoggerFactory.getLogger("norterex.refresh.controller");
	private static final long generalCalmDownDelayMillis = Settings.getInt("fileMonitor.generalCalmDownDelayMillis", 100, Integer.MAX_VALUE, 500);
	private static final long nonPriorityCalmDownDelayMillis = Settings.getInt("fileMonitor.nonPriorityCalmDownDelayMillis", 100, Integer.MAX_VALUE, 60000);
	/**
	 * The percent setting becomes a fraction, for example 25 becomes 0.25, which is compared with
	 * getCpuLoad.
	 */
	private static final double maxSystemLoadLimit = ((double)Settings.getInt("fileMonitor.maxSystemLoadLimitPercent", 0, 100, 25)) / 100;
	private static final boolean renewTimerOnFrameActivation = Settings.getBoolean("fileMonitor.renewTimerOnFrameActivation", false);

	private static final BooleanProp refreshOnShellActivation = new RefreshOnShellActivationProp();
	private static final BooleanProp forceRecursiveRefresh = new ForceRecursiveRefreshProp();
	static final boolean analyzeSystemLoad = new AnalyzeSystemLoadProp().getValue();

	private final Object lock = new Object();

	private final Path path;

	private final FileMonitor2 monitor;
	private final ActivityChecker activityChecker;
	private final Executor executor;
	/**
	 * Changes received since the last drain, keyed by path with merged scope; guarded by lock.
	 */
	private final Map<RelativePath, WatchScope> pendingChanges = new HashMap<>();

	private final SystemLoadMonitor systemLoadMonitor;
	private final CalmDownTimer generalCalmDown;
	private final CalmDownTimer nonPriorityCalmDown;

	private final ChangeBuffer changes;

	private UiTimer refreshTimer;

	@Nullable
	private MonitorRegistration fileMonitor;

	private boolean disposed;
	/**
	 * Zero or negative: pause decrements and resume increments, and timed refreshes wait while it
	 * is below zero.
	 */
	private int pauseCount;

	/**
	 * Time of the latest registered change, fed to both calm-down timers.
	 */
	private long lastChangeTime;

	static {
		// Activations that come from another internal shell are ignored, so only activation of the
		// frame itself refreshes.
		final ShellActivationListener activationListener = (old, curr) -> {
			if (old != null) {
				log.debug("Ignoring activation change from other internal shell");
				return;
			}

			if (renewTimerOnFrameActivation) {
				UiTimer.resetAll();
				synchronized (controllers) {
					for (final RefreshController controller : controllers) {
						synchronized (controller.lock) {
							controller.createRefreshTimer();
						}
					}
				}
			}

			// A one-element array lets the lambda count down across runs: the non-forced path runs
			// 6 times in total (values 5 down to 1 restart, 0 stops).
			final int[] restarts = {5};
			log.debug("Starting frame activation timer");
			UiTimer.schedule(100, ft -> {
				if (!refreshOnShellActivation.getValue()) {
					log.debug("Refresh on frame activation disabled");
					return;
				}

				log.debug("Performing frame activation timer");
				List<RefreshController> shallowControllers;

				synchronized (controllers) {
					shallowControllers = new ArrayList<>(controllers);
				}

				boolean fallbackToFull = false;
				boolean needsRestart;
				if (forceRecursiveRefresh.getValue()) {
					log.info("Forcing recursive refresh on frame activation");
					for (final RefreshController shallowController : shallowControllers) {
						synchronized (shallowController.lock) {
							shallowController.registerChange(RelativePath.ROOT, WatchScope.INFINITY);
						}
					}
					needsRestart = false;
				} else {
					// Only the first controller's monitor is asked to collect changes, and only
					// while that controller has a registration.
					final RefreshController shallowController = shallowControllers.size() > 0 ? shallowControllers.getFirst() : null;
					final FileMonitor2 monitor = shallowController == null || shallowController.fileMonitor == null ? null : shallowController.monitor;

					if (monitor != null) {
						try {
							// A failed collection, a disabled monitor or an IOException all mark
							// every controller as fully changed.
							fallbackToFull = !monitor.collectChanges() || monitor.isDisabled();
						} catch (IOException e) {
							fallbackToFull = true;
							log.error(e.getMessage());
						}

						if (fallbackToFull) {
							log.warn("Collecting file monitor changes failed -- considering everything as changed");
							for (final RefreshController shallowController2 : shallowControllers) {
								synchronized (shallowController2.lock) {
									shallowController2.registerChange(RelativePath.ROOT, WatchScope.INFINITY);
								}
							}
						}
					}

					needsRestart = restarts[0]-- > 0;
				}

				// Refreshing is skipped only when collection failed and another run will follow;
				// controllers without a registration get a root change with infinite scope
				// instead.
				if (!fallbackToFull || !needsRestart) {
					log.debug("Check controllers now");
					for (final RefreshController shallowController : shallowControllers) {
						if (shallowController.fileMonitor != null) {
							shallowController.performRefresh(true);
						} else {
							shallowController.registerChange(RelativePath.ROOT, WatchScope.INFINITY);
						}
					}
				}

				if (needsRestart) {
					log.debug("Restart loop");
					ft.restart();
				} else {
					log.debug("No more restart");
				}
			});
		};

		Cleanup.asyncExec(() -> ShellHistory.addActivationListener(activationListener));
	}

	/**
	 * Passes a change under root to every controller not excluded; a controller for which
	 * getRelativePath yields null is skipped.
	 */
	public static void fireChange(final Path root, final WatchScope watchScope, final RefreshController... excluded) {
		final List<RefreshController> shallowControllers;
		synchronized (controllers) {
			shallowControllers = new ArrayList<>(controllers);
		}

		final Set<RefreshController> hash = excluded.length > 0 ? new HashSet<>(Arrays.asList(excluded)) : Collections.emptySet();
		for (final RefreshController shallowController : shallowControllers) {
			if (hash.contains(shallowController)) {
				continue;
			}

			final RelativePath relativePath = MonitorRegistration.getRelativePath(shallowController.path, root, RelativePath.ROOT);
			if (relativePath == null) {
				continue;
			}

			synchronized (shallowController.lock) {
				shallowController.registerChange(relativePath, watchScope);
			}
		}
	}

	/**
	 * Forces every registered controller to refresh, bypassing pause and calm-down, using a copy
	 * of the list taken under its lock.
	 */
	public static void refreshAll() {
		final List<RefreshController> change;
		synchronized (controllers) {
			change = new ArrayList<>(controllers);
		}

		for (final RefreshController refreshController : change) {
			refreshController.performRefresh(true);
		}
	}

	/**
	 * Subclass hook. Returning false keeps the snapshot in the buffer and re-arms the timer.
	 * recursive is false when non-priority calm-down or CPU load holds back a tree refresh.
	 */
	protected abstract boolean refresh(Set<FileChange> changes, boolean recursive);

	@NotNull
	public static Path resolveTriggerDirectory(@NotNull final Path dir, @NotNull final Path suggestion) {
		Path result = suggestion;
		boolean sameFileSystem;
		try {
			sameFileSystem = CanonicalPaths.isSameFileSystem(dir, result);
		} catch (final IOException e) {
			sameFileSystem = false;
		}
		if (!sameFileSystem) {
			log.warn("Suggested trigger directory " + result + " is on a different file system than root " + dir
					+ " -- resetting trigger directory to root itself.");
			result = dir;
		}

		return result;
	}

	/**
	 * The controller registers itself before start, so fireChange and frame activation can reach
	 * it at once. The general timer uses one delay for both thresholds, while the non-priority one
	 * lets constant changes through only after the long delay.
	 */
	protected RefreshController(@NotNull final Path path, @NotNull final FileMonitor2 monitor, @NotNull final ActivityChecker activityChecker, @NotNull final Executor executor) {
		this.path = path;
		this.monitor = monitor;
		this.activityChecker = activityChecker;
		this.executor = executor;
		this.changes = new ChangeBuffer();

		this.systemLoadMonitor = SystemLoadMonitor.create();
		this.generalCalmDown = new CalmDownTimer(generalCalmDownDelayMillis, generalCalmDownDelayMillis);
		this.nonPriorityCalmDown = new CalmDownTimer(generalCalmDownDelayMillis, nonPriorityCalmDownDelayMillis);

		createRefreshTimer();

		synchronized (controllers) {
			controllers.add(this);
		}
	}

	@Override
	public void fileChanged(@NotNull final RelativePath relativePath, @NotNull final WatchScope watchScope, final long timeStamp) {
		synchronized (lock) {
			registerChange(relativePath, watchScope);
		}
	}

	public void pause() {
		synchronized (lock) {
			--pauseCount;
		}
	}

	/**
	 * Only the outermost resume returns the pending changes, draining them so the timer will not
	 * refresh them too; inner resumes return an empty set. The check requires a preceding pause.
	 */
	public Set resume() {
		synchronized (lock) {
			Check.that(pauseCount < 0);
			++pauseCount;
			if (pauseCount < 0) {
				return Collections.emptySet();
			}

			return drainChanges();
		}
	}

	/**
	 * Creates the registration on the executor once; does nothing after stop or if one already
	 * exists. An IOException is logged and leaves fileMonitor null, so activation refreshes
	 * register a root change for this controller.
	 */
	public void start() {
		executor.execute(() -> {
			synchronized (lock) {
				if (fileMonitor != null || disposed) {
					return;
				}

				try {
					fileMonitor = createMonitor(path, monitor, this);
				} catch (final IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Disposes the registration, leaves the static list and marks the controller disposed, so
	 * later changes and refreshes are ignored.
	 */
	public void stop() {
		executor.execute(() -> {
			synchronized (lock) {
				if (disposed) {
					return;
				}

				if (fileMonitor != null) {
					try {
						fileMonitor.dispose();
					} catch (final IOException e) {
						log.error(e.getMessage(), e);
					}
					fileMonitor = null;
				}

				synchronized (controllers) {
					controllers.remove(this);
				}

				disposed = true;
			}
		});
	}

	public boolean isMonitoring() {
		return fileMonitor != null;
	}

	@Nullable
	protected abstract MonitorRegistration createMonitor(@NotNull final Path path, @NotNull final FileMonitor2 monitor, @NotNull final FileChangeListener receiver) throws IOException;

	public void refreshNow() {
		performRefresh(true);
	}

	/**
	 * Each run of the timer makes a non-forced refresh after 1000 ms; on frame activation with
	 * renewal enabled, it is recreated under lock.
	 */
	private void createRefreshTimer() {
		refreshTimer = UiTimer.create(1000, () -> performRefresh(false));
	}

	private void registerChange(@NotNull final RelativePath relativePath, final WatchScope watchScope) {
		synchronized (lock) {
			if (disposed) {
				return;
			}

			log.trace(() -> "Register file changed: " + relativePath + " (" + watchScope + ") [" + path + "]");
			// Once root with infinite scope is pending, new entries are skipped because it covers
			// them, but the time and timer still update.
			if (pendingChanges.get(RelativePath.ROOT) != WatchScope.INFINITY) {
				// On overflow the new change is not stored separately; root with infinite scope
				// covers it.
				if (pendingChanges.size() >= maxCacheSize) {
					log.warn("File monitor cache overflow -- resetting to root/infinity");
					pendingChanges.clear();
					pendingChanges.put(RelativePath.ROOT, WatchScope.INFINITY);
				} else {
					pendingChanges.put(relativePath, WatchScope.merge(pendingChanges.get(relativePath), watchScope));
				}
			}
			lastChangeTime = System.currentTimeMillis();
			// The timer is started only when idle, so a burst of changes does not keep postponing
			// it.
			if (!refreshTimer.isRunning()) {
				log("Starting timer");
				refreshTimer.restart();
			}
		}
	}

	/**
	 * Works in two phases. Under lock it checks pause and calm-down (unless forced), moves pending
	 * changes into the buffer and stops the timer. Outside the lock it calls refresh with a
	 * snapshot, so new changes can arrive during a slow refresh.
	 */
	private void performRefresh(final boolean forceRefresh) {
		boolean treeChange;
		synchronized (lock) {
			if (disposed) {
				log("Controller is disposed");
				return;
			}

			final long now = System.currentTimeMillis();
			// A paused or not-yet-calm timed refresh re-arms the timer and leaves pending changes
			// in place.
			if (!forceRefresh && pauseCount < 0) {
				log("Restarting timer: enqueuing");

				refreshTimer.restart();
				return;
			}

			if (!forceRefresh && !isReadyForGeneralRefresh(now)) {
				log("Restarting timer: general calm down");

				refreshTimer.restart();
				return;
			}

			log("Populate and clear modifications");
			if (log.isTraceEnabled()) {
				for (final RelativePath relativePath : Joiner.sort(pendingChanges.keySet(), PathComparator.INSTANCE)) {
					log.trace("  " + relativePath + " (" + pendingChanges.get(relativePath) + ") [" + path + "]");
				}
			}

			final Set pendingDeltas = drainChanges();
			changes.add(pendingDeltas);

			// Forced refreshes are always recursive; timed ones are recursive only if non-priority
			// calm-down and CPU load allow.
			treeChange = forceRefresh || isReadyForNonPriorityRefresh(now);

			log("Stopping timer " + DebugNames.describe(refreshTimer));
			refreshTimer.stop();
		}

		// The buffer may still hold an earlier uncommitted snapshot even when nothing new was
		// drained.
		if (changes.isEmpty()) {
			log("Nothing to refresh");
			return;
		}

		final ChangeSnapshot snapshot = changes.snapshot();
		// A failed commit keeps everything, including what was just refreshed, and re-arms the
		// timer while changes remain.
		if (refresh(snapshot.changes, treeChange) && changes.commit(snapshot)) {
			return;
		}

		synchronized (lock) {
			if (!changes.isEmpty()) {
				refreshTimer.restart();
			}
		}
	}

	@NotNull
	private Set drainChanges() {
		final Set changes = new HashSet<>();
		for (final RelativePath relativePath : pendingChanges.keySet()) {
			final WatchScope watchScope = pendingChanges.get(relativePath);
			changes.add(new FileChange(relativePath, watchScope));
		}

		pendingChanges.clear();
		return changes;
	}

	/**
	 * With both thresholds at the general delay, a run fires if the last change is older than that
	 * delay or the last firing is; an inactive owner always postpones.
	 */
	private boolean isReadyForGeneralRefresh(final long now) {
		if (!activityChecker.isActive()) {
			log("No change notification: disabled while inactive.");
			return false;
		}

		if (!generalCalmDown.shouldFire(lastChangeTime, now)) {
			log("No change notification: need to waiting for general calm down first");
			return false;
		}

		return true;
	}

	/**
	 * Load above the limit, for example 0.4 against the default 0.25, makes the refresh
	 * non-recursive rather than skipping it.
	 */
	private boolean isReadyForNonPriorityRefresh(final long now) {
		if (!nonPriorityCalmDown.shouldFire(lastChangeTime, now)) {
			log("No change notification: need to waiting for non-priority calm down first");
			return false;
		}

		if (systemLoadMonitor.getCpuLoad(now) > maxSystemLoadLimit) {
			log("No change notification: CPU load too high (" + systemLoadMonitor.cpuLoad + ").");
			return false;
		}

		return true;
	}

	private void log(final String message) {
		log.debug(() -> message + " [" + path + "]");
	}
}
