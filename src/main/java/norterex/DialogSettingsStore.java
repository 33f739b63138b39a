package norterex;

import org.jetbrains.annotations.NotNull;

/** Where dialogs keep what they remember between openings (their sizes), in the program's UI state. */
public final class DialogSettingsStore {
    @NotNull
    private final ConfigStore store;

    public DialogSettingsStore(@NotNull ConfigStore store) {
        this.store = store;
    }

    @NotNull
    public SizeSettings getSizeSettings(@NotNull String key, int defaultWidth, int defaultHeight) {
        return new SizeSettings(store, "dialog." + key, defaultWidth, defaultHeight);
    }
}
