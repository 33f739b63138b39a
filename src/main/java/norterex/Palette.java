package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns the stored name of a pane's language into the language (an unknown or missing name: none). */
public final class Palette {
    @NotNull
    public Language parseLanguage(@Nullable String name) {
        if (name != null) {
            for (Language language : Language.values()) {
                if (language.name().equalsIgnoreCase(name) || language.toString().equalsIgnoreCase(name)) {
                    return language;
                }
            }
        }
        return Language.None;
    }
}
