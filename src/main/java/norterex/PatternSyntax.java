package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * How filter text is read: as plain text or as a regular expression.
 */
public interface PatternSyntax {
    @NotNull
    Predicate<String> createPattern(@NotNull String text, boolean ignoreCase);
}
