package norterex;

import com.miratra.norterex.AppContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts and stops a Java Flight Recorder recording and saves it in the application's data directory.
 */
public final class ProfilingAction extends Action2 {

	private static final Logger LOG = LoggerFactory.getLogger("debug.debug.profiling");

	/**
	 * Non-null exactly while a recording is running; cleared after every stop attempt.
	 */
	@Nullable
	private static ProfilingRecorder recording;
	private static boolean hookRegistered;

	private final AppContext paths;
	private final Product fileNamer;
	private final ErrorReporter window;

	@Nullable
	public static ProfilingAction create(@NotNull AppContext paths, @NotNull Product fileNamer, @NotNull ErrorReporter window) {
		// Returns null on a JVM without a usable flight recorder, so no action is offered there.
		if (!isJfrAvailable()) return null;

		if (!hookRegistered) {
			// Saves an unfinished recording when the application shuts down. Clearing the field in
			// finally stops a second save attempt.
			Tasks.addShutdownHook("profiling", () -> {
				synchronized (ProfilingAction.class) {
					if (recording != null) {
						try {
							recording.stopAndSave();
						} catch (IOException e) {
							LOG.error(e.getMessage());
						} finally {
							recording = null;
						}
					}
				}
			});
			hookRegistered = true;
		}

		return new ProfilingAction(paths, fileNamer, window);
	}

	private ProfilingAction(@NotNull AppContext paths, @NotNull Product fileNamer, @NotNull ErrorReporter window) {
		this.paths = paths;
		this.fileNamer = fileNamer;
		this.window = window;
	}

	@Override
	protected void execute() {
		if (recording != null) {
			stopRecording();
		} else {
			final ConfirmDialog profilingStart = new ConfirmDialog(
					"scProfilingStart", "Profiling", "Start profiling " + ProductInfo.getAppVersion() + ".",
					"Please reproduce the problem, then select this action again to stop recording. *No sensitive information* will be included.\n\nThe recording contains performance statistics and technical details, such as class, method and thread names, but no possibly sensitive information such as repository contents or file names.\n\nHeap statistics add class names, object counts and sizes, but no object contents. Collecting them forces garbage collection and may affect performance measurements.",
					"Collect heap statistics", "Start Profiling", false, window);
			profilingStart.setMessageMarkup(new MarkupParser(false, true, false), LinkActions.DEFAULT);
			// The task passed to open starts the recording, using the dialog's checkbox state as
			// the heap-samples flag.
			profilingStart.show(new ProfilingStopCallback(this, profilingStart));
		}
	}

	@SuppressWarnings("WeakerAccess") // Accessed from ProfilingStopCallback
	final void startRecording(boolean heapSamples) {
		Cleanup.assertEdt();

		Check.isTrue(recording == null);
		String branchName = this.fileNamer.getBranchName();

		final Path dir = this.paths.getDataDirectory();
		if (branchName != null) {
			// The branch name is dropped if it doesn't resolve as a path below the data directory.
			if (FilePaths.resolvePathOrNull(dir, branchName) == null) {
				branchName = null;
			}
		}

		final StringBuilder sb = new StringBuilder();
		sb.append("profiling-");
		sb.append(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
		sb.append("-");
		sb.append(fileNamer.getVersion());
		sb.append("-");
		if (branchName != null) {
			sb.append(branchName.replace('/', '_').replace('\\', '_'));
		} else {
			// Without a branch, 0 keeps the same number of name fields.
			sb.append(0);
		}
		sb.append("-");

		try {
			// createTempFile adds a unique random part between prefix and suffix, giving
			// profiling-<timestamp>-<version>-<branch|0>-<random>.jfr.zip.
			final Path outFile = Files.createTempFile(dir, sb.toString(), ".jfr.zip");
			final ProfilingRecorder started = ProfilingRecorder.start(outFile, heapSamples);
			synchronized (ProfilingAction.class) {
				recording = started;
			}
		} catch (IOException | UnsupportedOperationException e) {
			LOG.error(e.getMessage(), e);
			ErrorDialogs.showError("scProfilingStartFailure", "Profiling", "Could not start profiling.", e.getMessage(), false, window, new DialogOption[0]);
		}
	}

	private void stopRecording() {
		Cleanup.assertEdt();

		synchronized (ProfilingAction.class) {
			if (recording == null) return; // already saved by the shutdown hook
			Check.isTrue(recording != null);
			// Read before saving because the finally block clears recording; the path is still needed
			// for the alerts.
			final Path outFile = recording.outputPath;
			try {
				recording.stopAndSave();
				ErrorDialogs.showMessage("scProfilingSaved", "Profiling", "Successfully saved the profiling recording.", "Please send the file\n" + NameUtils.pathToLabel(outFile) + "\nto " + ProductInfo.getAppHome() + " for investigation.", false, window);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				ErrorDialogs.showError("scProfilingSaveFailure", "Profiling", "Could not save the profiling recording.", "The recording has been discarded. Check write permissions for\n" + NameUtils.pathToLabel(outFile.getParent()) + "\nbefore starting a new recording.\n\nDetails: " + e.getMessage(), false, window);
			} finally {
				// Cleared even when saving fails, so a failed recording is discarded and a new one can
				// start.
				recording = null;
			}
		}
	}

	private static boolean isJfrAvailable() {
		try {
			// Looked up by reflection so the class still loads on JVMs without the jdk.jfr module.
			final Class<?> clazz = Class.forName("jdk.jfr.FlightRecorder");
			final Method isAvailable = clazz.getMethod("isAvailable");
			// Boolean.TRUE.equals also turns a null result into false.
			return Boolean.TRUE.equals(isAvailable.invoke(null));
		} catch (ReflectiveOperationException | LinkageError | SecurityException e) {
			LOG.warn("JFR not available: " + e);
			return false;
		}
	}
}
