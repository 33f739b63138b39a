package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The files a file chooser offers: a description and patterns separated by semicolons, such as
 * {@code "*.exe;*.bat"}.
 */
public record FileFilter(@NotNull String description, @NotNull String patterns) {
}
