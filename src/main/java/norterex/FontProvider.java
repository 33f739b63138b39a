package norterex;

import org.eclipse.swt.graphics.FontData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The fonts the user chose for the text views ("fonts.text") and the commit messages ("fonts.commitMessage"); null is the system default. */
public final class FontProvider {
    @NotNull
    private final SettingsGroup settings;

    FontProvider(@NotNull UserConfigStore store) {
        this.settings = new SettingsGroup(store, "fonts");
    }

    @Nullable
    public FontData getFont(@NotNull String key) {
        final String value = settings.getString(key);
        try {
            return value != null ? new FontData(value) : null;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setFont(@NotNull String key, @Nullable FontData font) {
        settings.setString(key, font != null ? font.toString() : null);
    }
}
