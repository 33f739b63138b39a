package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** What the Preferences dialog tells the application: that changed settings wait for a restart; and where text-editor settings are heard. */
public final class PreferencesContext {
    @NotNull
    private final Notifier notifier;
    @NotNull
    private final Preferences preferences;
    @NotNull
    private final Supplier<Restarter> restarter;

    PreferencesContext(@NotNull Notifier notifier, @NotNull Preferences preferences, @NotNull Supplier<Restarter> restarter) {
        this.notifier = notifier;
        this.preferences = preferences;
        this.restarter = restarter;
    }

    /** The preferences whose listeners the text editors are; the "Built-in Text Editors" page stores through them. */
    @NotNull
    public Preferences getEditorRegistry() {
        return preferences;
    }

    /** Shows the restart notice, which offers to restart (or exit) through the program's restarter. */
    public void notifyRestartRequired() {
        restarter.get().registerPreference(notifier);
    }
}
