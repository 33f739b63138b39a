package norterex;

import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles filter text in the given syntax; text without upper-case letters ignores case.
 */
public final class FilterPatternCompiler implements PatternCompiler {
    @NotNull
    private final PatternSyntax syntax;

    public FilterPatternCompiler(@NotNull PatternSyntax syntax) {
        this.syntax = syntax;
    }

    @NotNull
    @Override
    public Predicate<String> createPattern(@NotNull String text) {
        return syntax.createPattern(text, text.equals(text.toLowerCase(Locale.ROOT)));
    }
}
