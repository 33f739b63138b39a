package norterex;

/** Every character is a token. */
final class CharTokenizerFactory extends TokenizerFactory {
    @Override
    protected boolean isWordChar(char c) {
        return false;
    }
}
