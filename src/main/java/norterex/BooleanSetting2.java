package norterex;

import org.jetbrains.annotations.NotNull;

/** A boolean preference under its key, with the value it has while unset; a change tells the key's listeners. */
final class BooleanSetting2 {
    @NotNull
    private final Preferences preferences;
    @NotNull
    private final String key;
    private final boolean defaultValue;

    BooleanSetting2(@NotNull Preferences preferences, @NotNull String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    boolean getValue() {
        return preferences.getBoolean(key, defaultValue);
    }

    void setValue(boolean value) {
        preferences.putBoolean(key, value);
        preferences.notifyChanged(key);
    }
}
