package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** Where the check for new versions reports: its state (enabled, when due) and what the update server answered. */
interface UpdateSink {
    boolean isEnabled();

    boolean isDue(@NotNull String key, @NotNull Date checkTime);

    void recordValue(@NotNull String key, int value);

    void ignoreEvent(@NotNull String key, int value, int errorCode);

    void notifyUpdateAvailable(@NotNull String targetVersion, @NotNull String group, int channel, boolean isLatestBuild);

    void notifyResult(@NotNull UpdateCheckResult result, @NotNull String currentVersion, @NotNull String checkTime);

    void notifyVersionUpgradeRequired(@NotNull String targetVersion, @NotNull String group, int channel);
}
