/*
 * Bundles the persisted application state given at construction: the settings, the repository map
 * and the window groups. It adds a master password object that it creates itself.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The application's persisted state: its settings, the known repositories and the window groups. */
public final class AppState {
    @NotNull
    private final AppSettings settings;
    @NotNull
    private final RepoMap repoMap;
    @NotNull
    private final WindowGroups windows;
    /**
     * Created with each AppState rather than passed in, so every AppState has its own
     * MasterPassword.
     */
    private final MasterPassword masterPassword = new MasterPassword();

    public AppState(@NotNull AppSettings settings, @NotNull RepoMap repoMap, @NotNull WindowGroups windows) {
        this.settings = settings;
        this.repoMap = repoMap;
        this.windows = windows;
    }

    @NotNull
    public AppSettings getSettings() {
        return settings;
    }

    @NotNull
    public RepoMap getRepoMap() {
        return repoMap;
    }

    @NotNull
    public WindowGroups getWindows() {
        return windows;
    }

    @NotNull
    public MasterPassword getMasterPassword() {
        return masterPassword;
    }
}
