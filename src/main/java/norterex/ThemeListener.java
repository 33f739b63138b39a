package norterex;

import org.jetbrains.annotations.NotNull;

/** A text component registered with its ThemeContext, which hands it the text components' settings. */
public interface ThemeListener {
    /** Takes the current font setting of the text components; called on registering and on each change. */
    void update(@NotNull FontSource textSettings);

    /** Redraws after a change of the settings; called after {@link #update}. */
    void refresh();
}
