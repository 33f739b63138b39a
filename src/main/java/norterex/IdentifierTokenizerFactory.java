package norterex;

import org.jetbrains.annotations.NotNull;

/** Identifiers (letters, digits and the given extra characters) are tokens. */
final class IdentifierTokenizerFactory extends TokenizerFactory {
    private final String extraChars;

    IdentifierTokenizerFactory(@NotNull String extraChars) {
        this.extraChars = extraChars;
    }

    @Override
    protected boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || extraChars.indexOf(c) >= 0;
    }
}
