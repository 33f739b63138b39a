package norterex;

import org.jetbrains.annotations.NotNull;

/** What the Preferences dialog tells the application: that changed settings wait for a restart; and where text-editor settings are heard. */
public final class PreferencesContext {
    @NotNull
    private final Notifier notifier;
    @NotNull
    private final Preferences preferences;

    PreferencesContext(@NotNull Notifier notifier, @NotNull Preferences preferences) {
        this.notifier = notifier;
        this.preferences = preferences;
    }

    /** The preferences whose listeners the text editors are; the "Built-in Text Editors" page stores through them. */
    @NotNull
    public Preferences getEditorRegistry() {
        return preferences;
    }

    public void notifyRestartRequired() {
        new Notification("preferencesChangesRestartRequired", "needsRestart", "Restart Required",
                         "Some of the changed preferences take effect after " + ProductInfo.getAppName() + " has been restarted.",
                         Severity.INFO, null, true, notifier).show();
    }
}
