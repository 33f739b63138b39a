package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The application's own settings, kept in the user's settings file. */
public final class AppSettings {
    private static final String GIT_EXECUTABLE = "git.executable";
    private static final String RESTORE_WINDOWS = "startup.restoreWindows";
    private static final String STARTUP_MODE = "startup.mode";
    private static final String AUTO_CLOSE = "startup.autoClose";
    private static final String MASTER_PASSWORD_SET = "passwords.masterPasswordSet";
    private static final String PASSWORD_STORE_FLAG = "passwords.checkPlainText";

    @NotNull
    private final UserConfigStore store;

    public AppSettings(@NotNull UserConfigStore store) {
        this.store = store;
    }

    /** The settings file itself (the preferences are kept in it too). */
    @NotNull
    public UserConfigStore getStore() {
        return store;
    }

    @NotNull
    public GitSettings getGitSettings() {
        final String executable = store.get(GIT_EXECUTABLE);
        return new GitSettings(executable != null ? FilePaths.toPathOrNull(executable) : null);
    }

    @NotNull
    public StartupSettings getStartupSettings() {
        final String mode = store.get(STARTUP_MODE);
        return new StartupSettings(!"false".equals(store.get(RESTORE_WINDOWS)),
                mode != null ? TabMode.valueOf(mode) : TabMode.standard,
                !"false".equals(store.get(AUTO_CLOSE)));
    }

    public boolean isMasterPasswordSet() {
        return "true".equals(store.get(MASTER_PASSWORD_SET));
    }

    /** Whether the saved passwords are still to be checked for being stored in plain text; null if never decided. */
    @Nullable
    public Boolean getPasswordStoreFlag() {
        final String value = store.get(PASSWORD_STORE_FLAG);
        return value != null ? Boolean.valueOf(value) : null;
    }

    public void setPasswordStoreFlag(boolean flag) {
        store.set(PASSWORD_STORE_FLAG, String.valueOf(flag));
    }

    /** Stores the Git executable the Preferences' "Git Executable" page chose; null forgets it. */
    public void setGitExecutable(@Nullable java.nio.file.Path executable) {
        if (executable != null) {
            store.set(GIT_EXECUTABLE, executable.toString());
        }
        else {
            store.remove(GIT_EXECUTABLE);
        }
    }

    /** Stores the start-up choices of the Preferences' "User Interface" page. */
    public void setStartupSettings(@NotNull StartupSettings settings) {
        store.set(RESTORE_WINDOWS, String.valueOf(settings.isRestoreWindows()));
        store.set(STARTUP_MODE, settings.getMode().name());
        store.set(AUTO_CLOSE, String.valueOf(settings.isAutoClose()));
    }

    @NotNull
    public GeneralSettings getGeneralSettings() {
        return new GeneralSettings(store);
    }

    @NotNull
    public SettingsGroup getNotificationSettings() {
        return new SettingsGroup(store, "notifications");
    }

    @NotNull
    public SettingsGroup getTextEditorSettings() {
        return new SettingsGroup(store, "textEditors");
    }

    /** What a commit's author must be when the user gives one. */
    @NotNull
    public AuthorPolicy getAuthorPolicy() {
        return new AuthorPolicy();
    }

    @NotNull
    public SettingsGroup getSpellCheckSettings() {
        return new SettingsGroup(store, "spellCheck");
    }

    @NotNull
    public SettingsGroup getProxySettings() {
        return new SettingsGroup(store, "proxy");
    }

    @NotNull
    public SettingsGroup getUpdateSettings() {
        return new SettingsGroup(store, "updateCheck");
    }
}
