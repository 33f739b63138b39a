/*
 * Builds substring-matching predicates, case-sensitive or not, through one shared instance.
 */
package norterex;

import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Filter text that matches where it occurs in a string.
 */
public final class PlainSyntax implements PatternSyntax {
    public static final PlainSyntax INSTANCE = new PlainSyntax();

    private PlainSyntax() {
    }

    @NotNull
    @Override
    public Predicate<String> createPattern(@NotNull String text, boolean ignoreCase) {
        if (!ignoreCase) {
            return value -> value.contains(text);
        }
        // The search text is lowered once, and each tested value is lowered with the same root
        // locale, so "Foo" matches "xFOOy".
        String lower = text.toLowerCase(Locale.ROOT);
        return value -> value.toLowerCase(Locale.ROOT).contains(lower);
    }
}
