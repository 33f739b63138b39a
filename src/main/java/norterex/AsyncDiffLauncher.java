/*
 * Opens an AboutDialog for an error reporter, with at most one open per launcher at a time. The
 * reporter stays in running until the callback given to dialog.show clears it, and a second start
 * in the meantime only shows the already-running alert for the first reporter. With async set, an
 * UpdateLog runnable built on the executor is handed to the dialog; otherwise the dialog gets
 * null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AsyncDiffLauncher {

	private final boolean async;
	private final LaunchOptions options;
	private final java.util.concurrent.Executor executor;
	private final @NotNull LicenseInfo sourceFactory;
	private final @Nullable LogoProvider progressListener;
	/**
	 * Reporter of the dialog now open, or null when none is open.
	 */
	private ErrorReporter running;

	public AsyncDiffLauncher(final boolean async, final @NotNull LaunchOptions options, final @NotNull LicenseInfo p, final @Nullable LogoProvider f, final @NotNull java.util.concurrent.Executor executor) {
		this.async = async;
		this.options = options;
		this.sourceFactory = p;
		this.progressListener = f;
		this.executor = executor;
	}

	public void start(final @NotNull ErrorReporter reporter) {
		Cleanup.assertEdt();
		if (running != null) {
			DialogUtils.showAlreadyRunning(running);
		} else {
			running = reporter;
			final Runnable updateLogTask = async ? new UpdateLog(executor).createRunnable(ProductInfo2.getInstance(), reporter) : null;
			final AboutDialog dialog = new AboutDialog(sourceFactory, progressListener, updateLogTask, options, reporter);
			dialog.show(i -> {
				running = null;
			});
		}

	}
}
