/*
 * Adapts an UpdateNotifier to the UpdateSink interface by forwarding each call to it. The download
 * URL fixed at construction is added to the available and upgrade-required notifications, and
 * ignored events are dropped.
 */
package norterex;

import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DelegatingUpdateSink implements UpdateSink {

	@NotNull
	private final UpdateNotifier delegate;

	/**
	 * May be null; it is handed to the notifier unchanged.
	 */
	@Nullable
	private final URL downloadUrl;

	public DelegatingUpdateSink(@NotNull UpdateNotifier delegate, @Nullable URL downloadUrl) {
		this.delegate = delegate;
		this.downloadUrl = downloadUrl;
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public boolean isDue(@NotNull String key, @NotNull Date checkTime) {
		return delegate.isDue(key, checkTime);
	}

	@Override
	public void recordValue(@NotNull String key, int value) {
		delegate.recordValue(key, value);
	}

	/**
	 * Ignored events are swallowed here and never reach the notifier.
	 */
	@Override
	public void ignoreEvent(@NotNull String key, int value, int errorCode) {
	}

	@Override
	public void notifyUpdateAvailable(
			@NotNull String targetVersion,
			@NotNull String group,
			int channel,
			boolean isLatestBuild) {
		// The notifier's overload also takes the download URL, which this wrapper supplies.
		delegate.notifyUpdateAvailable(targetVersion, group, channel, isLatestBuild, downloadUrl);
	}

	@Override
	public void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime) {
		delegate.notifyResult(result, currentVersion, checkTime);
	}

	@Override
	public void notifyVersionUpgradeRequired(@NotNull String targetVersion, @NotNull String group, int channel) {
		delegate.notifyVersionUpgradeRequired(targetVersion, group, channel, downloadUrl);
	}
}
