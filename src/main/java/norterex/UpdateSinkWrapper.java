/*
 * Forwards each UpdateSink call unchanged to the sink given at construction, so a subclass
 * overrides only the calls whose behaviour it alters and inherits plain forwarding for the rest.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** Passes everything on to another sink; subclasses change what they need. */
abstract class UpdateSinkWrapper implements UpdateSink {
    /**
     * Fixed at construction and private, so a subclass reaches the wrapped sink only through super
     * calls; every method it does not override ends here.
     */
    @NotNull
    private final UpdateSink delegate;

    UpdateSinkWrapper(@NotNull UpdateSink delegate) {
        this.delegate = delegate;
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

    @Override
    public void ignoreEvent(@NotNull String key, int value, int errorCode) {
        delegate.ignoreEvent(key, value, errorCode);
    }

    @Override
    public void notifyUpdateAvailable(@NotNull String targetVersion, @NotNull String group, int channel, boolean isLatestBuild) {
        delegate.notifyUpdateAvailable(targetVersion, group, channel, isLatestBuild);
    }

    @Override
    public void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime) {
        delegate.notifyResult(result, currentVersion, checkTime);
    }

    @Override
    public void notifyVersionUpgradeRequired(@NotNull String targetVersion, @NotNull String group, int channel) {
        delegate.notifyVersionUpgradeRequired(targetVersion, group, channel);
    }
}
