/*
 * Restarts the application by starting a platform launcher and then exiting the JVM. The
 * constructor picks the launcher command once. reset either passes the restart action to a
 * RestartHandler or runs it directly. startMonitoring schedules a one-shot check after the initial
 * delay, plus a repeating SleepDetector that can move that check forward. The check moves to the
 * UI thread and hands off to RestartWhenReadyTask after five seconds.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Restarts the application by starting the platform specific launcher and exiting the current process.
 */
public abstract class Restarter implements UpdateStateHandler {

	/**
	 * Seconds are multiplied by 1000 in int arithmetic before widening to long; 2147483 * 1000 =
	 * 2147483000 stays just below Integer.MAX_VALUE. The literal 60 * 60 * 24 is 86400 seconds,
	 * one day.
	 */
	private static final long initialDelayMillis = Settings.getInt("restart.initialDelay", 1, 2147483, 60 * 60 * 24) * 1000;
	static final long periodicalDelayMillis = Settings.getInt("restart.periodicalDelay", 1, 2147483, 60 * 60) * 1000;
	static final long sleepDetectionDelayMillis = Settings.getInt("restart.sleepDetectionDelay", 1, 2147483, 60 * 2) * 1000;

	static final Logger LOG = LoggerFactory.getLogger("sc.restarter");

	private final RestartHandler restartHandler;
	/**
	 * Empty when no launcher was found, which makes isReady false.
	 */
	private final List launcherCommand;
	private final int checkPort;

	/**
	 * Package-visible so SleepDetector can shorten and restart it; non-null also marks monitoring
	 * as started.
	 */
	Scheduler checkTask;
	private Scheduler sleepDetectionTask;
	String restartReason;
	boolean restarting;

	@Nullable
	protected abstract Path findLauncher(@NotNull Path appRoot);

	protected Restarter(@NotNull AppContext appContext, @Nullable RestartHandler restartHandler, int checkPort) {
		this.restartHandler = restartHandler;
		final Path appRoot = appContext.getApplicationRoot();
		LOG.info("application root: " + FilePaths.getAbsolutePathString(appRoot));
		List result = Collections.emptyList();
		if (Platform.isWindows()) {
			final String launchName = System.getProperty("exe4j.launchName");
			final Path launchPath = FilePaths.toPathOrNull(launchName);
			// The launchName property is used only when it names an existing regular file.
			if (launchPath != null && Files.isRegularFile(launchPath)) {
				result = Collections.singletonList(launchName);
			}
		} else if (Platform.isMac()) {
			final Path appPath = appContext.getAppBundlePath();
			LOG.info(".app dir: " + (appPath != null ? FilePaths.getAbsolutePathString(appPath) : null));
			if (appPath != null) {
				// open -n starts a new instance of the bundle even while this one is still
				// running.
				result = Arrays.asList("/usr/bin/open", "-n", FilePaths.getAbsolutePathString(appPath));
			}
		} else {
			final Path launcherPath = findLauncher(appRoot);
			if (launcherPath != null) {
				// nohup keeps the started launcher alive after this process exits.
				result = Arrays.asList("nohup", FilePaths.getAbsolutePathString(launcherPath));
			}
		}
		if (result.size() > 0) {
			LOG.info("launcher: " + joinLines(result));
		} else {
			LOG.warn("no launcher found");
		}
		this.launcherCommand = result;
		this.checkPort = Math.max(checkPort, 0);
	}

	@Override
	public boolean isReady() {
		return launcherCommand.size() > 0;
	}

	@Override
	public void reset() {
		// Set before asking the handler and cleared again if the handler declines.
		this.restarting = true;
		final Runnable restartAction = restartAction();
		if (restartHandler != null) {
			if (!restartHandler.requestRestart(restartAction)) {
				this.restarting = false;
			}
		} else {
			restartAction.run();
		}
	}

	public Runnable restartAction() {
		return () -> {
			if (isReady()) {
				LOG.info("Restarting " + joinLines(launcherCommand));
				final ProcessBuilder pb = new ProcessBuilder(launcherCommand);
				pb.environment().put("QBOOTLOADER_CHECK_PORT", String.valueOf(checkPort));
				try {
					pb.start();
				} catch (IOException e) {
					LOG.error("starting the launcher failed", e);
				}
			}
			// Exits even when there is no launcher or starting it failed, so the action then only
			// quits.
			System.exit(0);
		};
	}

	@SuppressWarnings("SameParameterValue")
	public void startMonitoring(@NotNull String restartReason) {
		synchronized (this) {
			// Later calls are ignored once monitoring has started.
			if (checkTask != null) {
				return;
			}
			Check.isTrue(sleepDetectionTask == null);
			Check.isTrue(this.restartReason == null);
			this.restartReason = restartReason;
			checkTask = Scheduler.schedule(initialDelayMillis, () -> restartWhenReady());
			// The period is half the sleep threshold, capped at one minute; with a 120 s threshold
			// that is 60000 ms, so normal runs stay below the threshold.
			sleepDetectionTask = Scheduler.scheduleRepeating(Math.min(60 * 1000, sleepDetectionDelayMillis / 2), new SleepDetector(this));
		}
	}

	public void registerPreference(@NotNull Notifier preferences) {
		final RestartPreference restartNotification = new RestartPreference(this, "preferencesChangesRestartRequired", "needsRestart", null, "Restart Required", Severity.INFO, null, true, preferences);
		restartNotification.setPriority(5);
		restartNotification.show();
	}

	@NotNull
	private String joinLines(List list) {
		final StringBuilder buf = new StringBuilder();
		final Iterator it = list.iterator();
		while (it.hasNext()) {
			final String line = (String) it.next();
			if (buf.length() > 0) {
				buf.append('\n');
			}
			buf.append(line);
		}
		return buf.toString();
	}

	private void restartWhenReady() {
		// When called from the scheduler thread, it re-posts itself to the UI thread.
		if (!Cleanup.isSwtThread()) {
			Cleanup.asyncExec(() -> restartWhenReady());
			return;
		}
		Cleanup.invokeDelayed(5000, new RestartWhenReadyTask(this));
	}
}
