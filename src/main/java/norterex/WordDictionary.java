package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.dts.spell.dictionary.SpellDictionaryException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The words the spell check knows: those of the dictionary file ("spellCheck.dictionary": a word list, one word a line;
 * a Hunspell .dic's count line and "/flags" are skipped) and those the user added (a word list in the settings folder).
 */
final class WordDictionary {
    @NotNull
    private final Set<String> words = new HashSet<>();
    @NotNull
    private final Path userWords;

    WordDictionary(@Nullable Path dictionary, @NotNull Path userWords) throws IOException {
        this.userWords = userWords;
        if (dictionary != null) {
            read(dictionary);
        }
        if (Files.isRegularFile(userWords)) {
            read(userWords);
        }
    }

    boolean isCorrect(@NotNull String word) {
        return words.contains(word) || words.contains(word.toLowerCase(Locale.ROOT));
    }

    /** Adds the word to the user's words, for this and later runs. */
    void addWord(@NotNull String word) throws SpellDictionaryException {
        try {
            Files.createDirectories(userWords.toAbsolutePath().getParent());
            Files.writeString(userWords, word + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) {
            throw new SpellDictionaryException(e.getMessage());
        }
        words.add(word);
    }

    private void read(@NotNull Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            final int flags = line.indexOf('/');
            final String word = (flags >= 0 ? line.substring(0, flags) : line).strip();
            if (!word.isEmpty() && !word.chars().allMatch(Character::isDigit)) {
                words.add(word);
            }
        }
    }
}
