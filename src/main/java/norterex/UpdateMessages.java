package norterex;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's side of the check for new versions: the "updateCheck.*" settings it keeps (enabled, day of the last
 * check) and the messages about what was found and downloaded.
 */
final class UpdateMessages implements UpdateNotifier, UpdateCallback {
    private static final String TITLE = "Check for New Version";

    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final ErrorReporter owner;

    UpdateMessages(@NotNull SettingsGroup settings, @NotNull ErrorReporter owner) {
        this.settings = settings;
        this.owner = owner;
    }

    @Override
    public boolean isEnabled() {
        return settings.getBoolean("enabled", true);
    }

    @Override
    public boolean isDue(@NotNull String key, @NotNull Date checkTime) {
        return settings.getInt(key, -1) < UpdateChecker.day(checkTime);
    }

    @Override
    public void recordValue(@NotNull String key, int value) {
        settings.setInt(key, value);
    }

    @Override
    public void notifyUpdateAvailable(@NotNull String targetVersion, @NotNull String group, int channel, boolean isLatestBuild,
                                      @Nullable URL downloadUrl) {
        ErrorDialogs.showMessage("dgUpdateAvailable", TITLE, ProductInfo.getAppName() + " " + targetVersion + " is available.",
                                 "It is downloaded now" + (downloadUrl != null ? "; it can also be had from " + downloadUrl : "") + ".",
                                 false, owner);
    }

    @Override
    public void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime) {
        ErrorDialogs.showMessage("dgUpdateNone", TITLE, "No newer version is available.",
                                 (result == UpdateCheckResult.LOCAL_BUILD_MORE_RECENT ? "This build is newer than the latest release. "
                                                                                       : "") + "You use " + currentVersion + " (checked " + checkTime + ").",
                                 false, owner);
    }

    @Override
    public void notifyVersionUpgradeRequired(@NotNull String targetVersion, @NotNull String group, int channel, @Nullable URL downloadUrl) {
        ErrorDialogs.showWarning("dgUpdateUpgrade", TITLE, ProductInfo.getAppName() + " " + targetVersion + " is available.",
                                 "This build has expired and is not updated in place. Please download the new version"
                                 + (downloadUrl != null ? " from " + downloadUrl : "") + ".", false, owner);
    }

    @Override
    public void onStart(@NotNull UpdateStartData data) {
    }

    @Override
    public void onProgress(@NotNull UpdateProgressData data) {
    }

    @Override
    public void onFinish(@NotNull UpdateFinishData data) {
        ErrorDialogs.showMessage("dgUpdateDownloaded", TITLE, ProductInfo.getAppName() + " " + data.version() + " has been downloaded.",
                                 "The package is staged for the update in\n" + data.file(),
                                 false, owner);
    }

    @Override
    public void onError(@NotNull String dialogTitle, @NotNull IOException e) {
        ErrorDialogs.showError("dgUpdateFailed", dialogTitle, "The check for a new version failed.", e.getMessage(), false, owner);
    }

    @Override
    public void onComplete() {
    }
}
