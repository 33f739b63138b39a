package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The spell check of a message editor ("spellCheck.*" settings): words the dictionary doesn't know are underlined, and
 * the context menu on one offers to add it to the dictionary.
 */
final class SpellChecker implements DictionaryListener {
    static final String USER_WORDS = "spellcheck-words.txt";

    @NotNull
    private final StyledText text;
    @NotNull
    private final WordSource source;
    @NotNull
    private final ErrorReporter owner;
    @Nullable
    private final Menu textMenu;
    @Nullable
    private Menu wordMenu;

    private SpellChecker(@NotNull StyledText text, @NotNull WordSource source, @NotNull ErrorReporter owner) {
        this.text = text;
        this.source = source;
        this.owner = owner;
        this.textMenu = text.getMenu();
        text.addListener(SWT.Modify, e -> check());
        text.addListener(SWT.MenuDetect, this::offerWord);
        check();
    }

    /**
     * Checks the editor's text while the settings turn the check on, with the dictionary they name (none: the built-in
     * English one, as the Spell Checking page says); the user's words are kept in {@code settingsDir}.
     */
    static void install(@NotNull StyledText text, @NotNull SettingsGroup settings, @NotNull Path settingsDir, @NotNull ErrorReporter owner) {
        final String dictionary = settings.getString("dictionary");
        if (!settings.getBoolean("enabled", true)) {
            return;
        }
        try {
            final WordDictionary words = new WordDictionary(dictionary == null || dictionary.isBlank() ? null : Path.of(dictionary),
                                                            settingsDir.resolve(USER_WORDS));
            new SpellChecker(text, new FilteringWordSource(new LetterWordSource(words)), owner);
        }
        catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("norterex.spellcheck").warn("The dictionary " + dictionary + " can't be read: " + e.getMessage());
        }
    }

    @Override
    public void dictionaryChanged() {
        check();
    }

    private void check() {
        final List<StyleRange> marks = new ArrayList<>();
        for (WordToken token : misspelt()) {
            final StyleRange mark = new StyleRange(token.offset(), token.word().length(), null, null);
            mark.underline = true;
            mark.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
            mark.underlineColor = text.getDisplay().getSystemColor(SWT.COLOR_RED);
            marks.add(mark);
        }
        text.setStyleRanges(marks.toArray(new StyleRange[0]));
    }

    @NotNull
    private List<WordToken> misspelt() {
        final List<WordToken> words = new ArrayList<>();
        for (Object token : source.tokenize(text.getText())) {
            if (token instanceof WordToken word && !source.getDictionary().isCorrect(word.word())) {
                words.add(word);
            }
        }
        return words;
    }

    // over a marked word the context menu offers Add Word, elsewhere it is the editor's own menu
    private void offerWord(@NotNull Event event) {
        if (wordMenu != null) {
            wordMenu.dispose();
            wordMenu = null;
        }
        final Point point = text.toControl(event.x, event.y);
        final int offset = event.detail == SWT.MENU_KEYBOARD ? text.getCaretOffset() : text.getOffsetAtPoint(point);
        final WordToken word = offset < 0 ? null
                : misspelt().stream().filter(token -> token.offset() <= offset && offset <= token.end()).findFirst().orElse(null);
        if (word == null) {
            text.setMenu(textMenu);
            return;
        }
        final Action2 addWord = new AddWordAction(source.getDictionary(), this, word.word(), owner);
        wordMenu = new Menu(text);
        final MenuItem item = new MenuItem(wordMenu, SWT.PUSH);
        item.setText(addWord.getText());
        item.addListener(SWT.Selection, e -> addWord.run());
        text.setMenu(wordMenu);
    }
}
