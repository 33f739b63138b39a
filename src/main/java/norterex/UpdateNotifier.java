package norterex;

import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tells the user what the check for new versions found; the download page is where a new version can be had by hand. */
interface UpdateNotifier {
    boolean isEnabled();

    boolean isDue(@NotNull String key, @NotNull Date checkTime);

    void recordValue(@NotNull String key, int value);

    void notifyUpdateAvailable(@NotNull String targetVersion, @NotNull String group, int channel, boolean isLatestBuild,
                               @Nullable URL downloadUrl);

    void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime);

    void notifyVersionUpgradeRequired(@NotNull String targetVersion, @NotNull String group, int channel, @Nullable URL downloadUrl);
}
