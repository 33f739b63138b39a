package norterex;

/** Runs of letters and digits are tokens. */
final class AlphaNumericTokenizerFactory extends TokenizerFactory {
    @Override
    protected boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c);
    }
}
