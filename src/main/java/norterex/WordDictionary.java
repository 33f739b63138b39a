package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.dts.spell.dictionary.SpellDictionaryException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The words the spell check knows: those of the dictionary file ("spellCheck.dictionary": a word list, one word a line;
 * a Hunspell .dic's count line and "/flags" are skipped), else of the built-in English list, and those the user added (a word list in the settings folder).
 */
final class WordDictionary {
    private static final String BUILT_IN = "/norterex/spell/english.txt.gz";
    @Nullable
    private static Set<String> builtInWords;

    @NotNull
    private final Set<String> words = new HashSet<>();
    @NotNull
    private final Path userWords;

    WordDictionary(@Nullable Path dictionary, @NotNull Path userWords) throws IOException {
        this.userWords = userWords;
        if (dictionary != null) {
            read(dictionary);
        }
        else {
            // the built-in English word list (SCOWL, Debian's wamerican; english-copyright.txt beside it)
            words.addAll(builtIn());
        }
        if (Files.isRegularFile(userWords)) {
            read(userWords);
        }
    }

    // read once a run: every message editor of every tab checks against it
    @NotNull
    private static synchronized Set<String> builtIn() throws IOException {
        if (builtInWords == null) {
            final Set<String> list = new HashSet<>();
            try (InputStream in = new GZIPInputStream(Check.notNull(WordDictionary.class.getResourceAsStream(BUILT_IN)))) {
                addWords(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList(), list);
            }
            builtInWords = Set.copyOf(list);
        }
        return builtInWords;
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
        addWords(Files.readAllLines(file, StandardCharsets.UTF_8), words);
    }

    private static void addWords(@NotNull List<String> lines, @NotNull Set<String> into) {
        for (String line : lines) {
            final int flags = line.indexOf('/');
            final String word = (flags >= 0 ? line.substring(0, flags) : line).strip();
            if (!word.isEmpty() && !word.chars().allMatch(Character::isDigit)) {
                into.add(word);
            }
        }
    }
}
