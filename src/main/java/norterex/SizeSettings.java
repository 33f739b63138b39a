/*
 * Keeps a dialog's size in the config store under two keys built from one base key, key + ".width"
 * and key + ".height". Each getter returns its default until setSize has stored a value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The remembered size of a dialog, with the size it has before it was ever resized. */
public final class SizeSettings {
    @NotNull
    private final ConfigStore store;
    @NotNull
    private final String key;
    private final int defaultWidth;
    private final int defaultHeight;

    SizeSettings(@NotNull ConfigStore store, @NotNull String key, int defaultWidth, int defaultHeight) {
        this.store = store;
        this.key = key;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    public int getWidth() {
        return store.getInt(key + ".width", defaultWidth);
    }

    public int getHeight() {
        return store.getInt(key + ".height", defaultHeight);
    }

    /**
     * Both keys are written, so later reads return these values instead of the defaults.
     */
    public void setSize(int width, int height) {
        store.setInt(key + ".width", width);
        store.setInt(key + ".height", height);
    }
}
