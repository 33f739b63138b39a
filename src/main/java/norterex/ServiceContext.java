package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the CI clients read from the program's settings: the Jenkins server, the HTTP settings and the Jenkins credentials. */
final class ServiceContext {
    private final @NotNull HttpSettings connectionSettings = new HttpSettings();
    private final @NotNull SettingsStore settingsStore = new SettingsStore("jenkins.");

    /** The Jenkins server's URL (the setting jenkins.url), null if none is set. */
    @Nullable
    String getJenkinsSettings() {
        return settingsStore.getString("url");
    }

    @NotNull
    HttpSettings getConnectionSettings() {
        return connectionSettings;
    }

    @NotNull
    SettingsStore getSettingsStore() {
        return settingsStore;
    }
}
