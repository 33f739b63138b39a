package norterex;

import org.jetbrains.annotations.NotNull;

/** Remembers the answer a dialog's "Don't show again" keeps, under its key in the user's settings. */
public final class ChoiceStore {
    @NotNull
    private final UserConfigStore config;
    @NotNull
    private final String key;

    public ChoiceStore(@NotNull UserConfigStore config, @NotNull String key) {
        this.config = config;
        this.key = key;
    }

    public void remember(int choice) {
        config.set(key, String.valueOf(choice));
        config.save();
    }

    /** The answer kept, -1 while none is. */
    public int getRemembered() {
        final String value = config.get(key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
