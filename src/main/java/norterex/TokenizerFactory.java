package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cuts a line into tokens: its line separator, runs of whitespace, runs of word characters and
 * single other characters.
 */
public abstract class TokenizerFactory {

    /** Whether {@code c} belongs to a word; a word is one token. */
    protected abstract boolean isWordChar(char c);

    /** The tokens of {@code line}, or {@code null} if they are more than {@code limit}. */
    @Nullable
    public TokenizedText create(@NotNull String line, int limit) {
        OffsetBuilder starts = new OffsetBuilder(16);
        int count = 0;
        int end = LineEndingUtil.getLengthWithoutNewlines(line);
        int i = 0;
        while (i < line.length()) {
            if (++count > limit) {
                return null;
            }
            starts.add(i);
            char c = line.charAt(i);
            if (i >= end) {
                i = line.length();
            } else if (WhitespaceUtil.isWhitespace(c)) {
                while (++i < end && WhitespaceUtil.isWhitespace(line.charAt(i))) {
                }
            } else if (isWordChar(c)) {
                while (++i < end && isWordChar(line.charAt(i))) {
                }
            } else {
                i += Character.charCount(line.codePointAt(i));
            }
        }
        return new TokenizedText(line, starts.build(), null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
