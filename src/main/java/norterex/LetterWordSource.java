/*
 * Scans the text once, remembering where the current word began, and adds a WordToken with its
 * start offset and text each time a word ends; the dictionary is only held and handed out.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Splits a text into its words (runs of letters, with inner apostrophes) for the dictionary to check. */
final class LetterWordSource implements WordSource {
    @NotNull
    private final WordDictionary dictionary;

    LetterWordSource(@NotNull WordDictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public List tokenize(String text) {
        final List<WordToken> tokens = new ArrayList<>();
        int start = -1;
        // Runs one past the end so a word reaching the end of the text is still closed.
        for (int i = 0; i <= text.length(); i++) {
            // An apostrophe counts only inside a word and before a letter: in "'tis'" both quotes
            // end up outside, giving the token "tis" at offset 1.
            final boolean letter = i < text.length() && (Character.isLetter(text.charAt(i))
                    || start >= 0 && text.charAt(i) == '\'' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1)));
            if (letter && start < 0) {
                start = i;
            }
            else if (!letter && start >= 0) {
                tokens.add(new WordToken(start, text.substring(start, i)));
                start = -1;
            }
        }
        return tokens;
    }

    @Override
    public WordDictionary getDictionary() {
        return dictionary;
    }
}
