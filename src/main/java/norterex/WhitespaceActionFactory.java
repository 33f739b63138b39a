package norterex;

import org.jetbrains.annotations.NotNull;

/** The labels of the compare window's ignore options. */
final class WhitespaceActionFactory {
    private WhitespaceActionFactory() {
    }

    @NotNull
    static String ignoreWhitespace() {
        return "Ignore Whitespace";
    }

    @NotNull
    static String ignoreCaseChanges() {
        return "Ignore Case Changes";
    }
}
