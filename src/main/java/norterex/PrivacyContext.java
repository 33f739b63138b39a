package norterex;

import org.jetbrains.annotations.NotNull;

/** What the user lets the program keep and send about its use: bug reports and usage statistics ("privacy.*"). */
public final class PrivacyContext {
    @NotNull
    private final SettingsGroup settings;

    public PrivacyContext(@NotNull UserConfigStore store) {
        this.settings = new SettingsGroup(store, "privacy");
    }

    public boolean isSendBugReports() {
        return settings.getBoolean("sendBugReports", false);
    }

    public void setSendBugReports(boolean send) {
        settings.setBoolean("sendBugReports", send);
    }

    public boolean isCollectUsageStatistics() {
        return settings.getBoolean("collectUsageStatistics", true);
    }

    public void setCollectUsageStatistics(boolean collect) {
        settings.setBoolean("collectUsageStatistics", collect);
    }
}
