package norterex;

import org.jetbrains.annotations.NotNull;

/** A control that applies the theme to itself instead of being styled by its kind. */
@FunctionalInterface
public interface ThemeHandler {
    void applyTheme(@NotNull ThemeManager themeManager);
}
