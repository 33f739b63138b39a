package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the text of a filter field into a predicate on strings.
 */
public interface PatternCompiler {
    @NotNull
    Predicate<String> createPattern(@NotNull String text);
}
