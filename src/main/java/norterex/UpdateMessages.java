/*
 * Turns the update checker's and installer's callbacks into dialogs over one window and lines of
 * the "norterex.updater" log. Scheduling goes through the settings group: isDue compares a stored
 * day number with the day of a check, and recordValue stores the new number, so a check is due
 * again only after a later day has been recorded. The start and progress of a download show
 * nothing, and its finish and each installation stage are only logged, while errors, warnings and
 * retries open dialogs. offerRestart ends the flow: it either asks to restart or leaves the
 * restart to the restarter's monitoring.
 */
package norterex;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's side of the check for new versions: the "updateCheck.*" settings it keeps (enabled, day of the last
 * check), the messages about what was found, downloaded and installed, and the offer to restart.
 */
final class UpdateMessages implements UpdateNotifier, UpdateCallback, ProgressReporter, RestartOffer {
    /**
     * The title of every dialog here except onError's, which takes its title from the caller.
     */
    private static final String TITLE = "Check for New Version";
    private static final Logger log = LoggerFactory.getLogger("norterex.updater");

    /**
     * Holds the keys handed to isDue and recordValue, and the "enabled" key read by isEnabled.
     */
    @NotNull
    private final SettingsGroup settings;
    /**
     * The window every dialog is shown over; offerRestart also asks it whether a dialog can be
     * shown at all.
     */
    @NotNull
    private final ErrorReporter owner;
    // the kind of the program's licence; null without one
    @Nullable
    private final LicenseType licenseType;

    UpdateMessages(@NotNull SettingsGroup settings, @NotNull ErrorReporter owner, @Nullable LicenseType licenseType) {
        this.settings = settings;
        this.owner = owner;
        this.licenseType = licenseType;
    }

    // the setting counts only where the licence lets the user turn the check off, as on the Preferences page (UpdateCheckPanel)
    @Override
    public boolean isEnabled() {
        // Example: with licenseType null, or any type other than the two named, the check is on
        // whatever "enabled" holds; with professional it follows "enabled", which counts as true
        // while unset.
        return !(licenseType == LicenseType.professional || licenseType == LicenseType.nonCommercial) || settings.getBoolean("enabled", true);
    }

    @Override
    public boolean isDue(@NotNull String key, @NotNull Date checkTime) {
        // A key never recorded reads as -1; once recordValue stores the day of a check, isDue with
        // that same day is false until checkTime falls on a later day.
        return settings.getInt(key, -1) < UpdateChecker.day(checkTime);
    }

    @Override
    public void recordValue(@NotNull String key, int value) {
        settings.setInt(key, value);
    }

    @Override
    public void notifyUpdateAvailable(@NotNull String targetVersion, @NotNull String group, int channel, boolean isLatestBuild,
                                      @Nullable URL downloadUrl) {
        // The download URL is added to the details only when it is known; the group, channel and
        // latest-build flag don't change the text.
        ErrorDialogs.showMessage("dgUpdateAvailable", TITLE, ProductInfo.getAppName() + " " + targetVersion + " is available.",
                                 "It is downloaded now" + (downloadUrl != null ? "; it can also be had from " + downloadUrl : "") + ".",
                                 false, owner);
    }

    @Override
    public void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime) {
        // Only LOCAL_BUILD_MORE_RECENT adds the sentence about this build being newer; every other
        // result shows just the version in use and the time of the check.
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

    // the installation follows at once; its outcome is what the window shows
    @Override
    public void onFinish(@NotNull UpdateFinishData data) {
        log.info(ProductInfo.getAppName() + " " + data.version() + " has been downloaded and staged as " + data.file());
    }

    @Override
    public void onError(@NotNull String dialogTitle, @NotNull IOException e) {
        // The details shown are the exception's message, under the title the caller passes.
        ErrorDialogs.showError("dgUpdateFailed", dialogTitle, "The check for a new version failed.", e.getMessage(), false, owner);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void updateStarted() {
        log.info("Installing the update.");
    }

    @Override
    public void buildingStarted() {
        log.info("Building the new installation.");
    }

    @Override
    public void verifyingStarted() {
        log.info("Verifying the new installation.");
    }

    @Override
    public void activatingStarted() {
        log.info("Activating the new installation.");
    }

    @Override
    public void activated() {
        log.info("The new installation is active.");
    }

    @Override
    public void cleanupStarted() {
        log.info("Cleaning up the old installation.");
    }

    @Override
    public void showError(@NotNull String message, @NotNull String details) {
        ErrorDialogs.showError("dgUpdateFailed", TITLE, message, details, false, owner);
    }

    @Override
    public void showWarning(@NotNull String message, @NotNull String details) {
        ErrorDialogs.showWarning("dgUpdateWarning", TITLE, message, details, false, owner);
    }

    @Override
    public void askRetry(@NotNull String message, @NotNull String details) {
        // The note about retrying is appended to the caller's details, after a blank line.
        ErrorDialogs.showWarning("dgUpdateRetry", TITLE, message, details + "\n\nThe updater tries again until it succeeds.", false, owner);
    }

    /** Asks whether to restart now; later, the restarter restarts when the program is idle (after a day, or after the computer slept). */
    @Override
    public void offerRestart(@NotNull String version, @Nullable UpdateStateHandler restarter) {
        final String name = ProductInfo.getAppName();
        // Without a restarter there is nothing to monitor, so the user is only told that a restart
        // is needed.
        if (restarter == null) {
            ErrorDialogs.showMessage("dgUpdateInstalled", TITLE, name + " " + version + " has been installed.",
                                     "It runs after " + name + " has been restarted.", false, owner);
            return;
        }
        Cleanup.asyncExec(() -> {
            // Where no dialog can be shown, the code acts as if Later had been chosen and the
            // restarter waits for its own moment.
            if (!owner.canShowDialogs()) {
                restarter.startMonitoring("update to " + version);
                return;
            }
            // The first button reads Restart when the restarter is ready and Exit otherwise, so
            // its label tells the user what answer 0 will lead to.
            DialogFactory.createQuestion("dgUpdateRestart", TITLE, name + " " + version + " has been installed.",
                                         "It runs after " + name + " has been restarted.",
                                         List.of(restarter.isReady() ? "Restart " + name : "Exit " + name, "Later"), 0, owner)
                         .onResult(answer -> {
                             // Index 0 is the Restart or Exit button; any other answer, Later
                             // included, starts monitoring instead of resetting.
                             if (answer == 0) {
                                 restarter.reset();
                             }
                             else {
                                 restarter.startMonitoring("update to " + version);
                             }
                         });
        });
    }
}
