package norterex;

import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** Turns the text typed to search rows into a test of their texts. */
final class Patterns {
    /** Matches texts that contain the typed text, ignoring case. */
    static final Patterns DEFAULT = new Patterns();

    private Patterns() {
    }

    @NotNull
    Predicate<String> createPattern(@NotNull String text) {
        String typed = text.toLowerCase(Locale.ROOT);
        return candidate -> candidate != null && candidate.toLowerCase(Locale.ROOT).contains(typed);
    }
}
