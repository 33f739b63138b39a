package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commit message's spell check: an unknown word is marked, and Add Word from its context menu unmarks it. */
class SpellCheckerTest {
    @TempDir
    Path temp;

    @Test
    void misspeltWordIsMarkedUntilAddWordAddsIt() throws Exception {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            Path dictionary = Files.writeString(temp.resolve("words.dic"), "5\nfix/S\nthe\nbug\nin\nand\n");
            SettingsGroup settings = new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))).getSpellCheckSettings();
            settings.setString("dictionary", dictionary.toString());
            ErrorReporter reporter = Cleanup.getShellTrackers().create(shell);
            StyledText message = new StyledText(shell, SWT.MULTI);
            message.setSize(400, 100);
            SpellChecker.install(message, settings, temp, reporter);

            // a path and a file name are not checked
            message.setText("Fix teh bug in src/a.c and b.txt");
            assertEquals(List.of("teh"), marked(message));

            Event menuDetect = new Event();
            Point at = message.toDisplay(message.getLocationAtOffset(5));
            menuDetect.x = at.x;
            menuDetect.y = at.y;
            message.notifyListeners(SWT.MenuDetect, menuDetect);
            assertEquals("Add Word to Dictionary", message.getMenu().getItem(0).getText());
            message.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());

            assertEquals(List.of(), marked(message));
            assertEquals(List.of("teh"), Files.readAllLines(temp.resolve(SpellChecker.USER_WORDS)));
        } finally {
            shell.dispose();
            display.dispose();
        }
    }

    private static List<String> marked(StyledText text) {
        return Arrays.stream(text.getStyleRanges()).map(range -> text.getText(range.start, range.start + range.length - 1)).toList();
    }
}
