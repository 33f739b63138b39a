package norterex;

import static norterex.MainMenuBuilderTest.mainShell;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commit pane's message in the running window is spell-checked with the built-in English word list (no dictionary
 * set): an unknown word is marked, and Add Word from its context menu unmarks it and keeps it in the user's words.
 */
class SpellCheckerTest {
    @TempDir
    Path temp;

    private Display display;

    @AfterEach
    void stopUi() {
        MainMenuBuilderTest.stopMainWindow(display);
    }

    @Test
    void misspeltWordIsMarkedUntilAddWordAddsIt() throws Exception {
        display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        MenuItem localFiles = MainMenuBuilderTest.item(MainMenuBuilderTest.menu(mainShell(display).getMenuBar(), "View"), "Local Files");
        MainMenuBuilderTest.waitFor(display, () -> {
            localFiles.setSelection(true);
            localFiles.notifyListeners(SWT.Selection, new Event());
            return FilePanelTest.find(mainShell(display), Button.class, "AI") != null;
        });
        StyledText message = FilePanelTest.find(FilePanelTest.find(mainShell(display), Button.class, "AI").getParent(), StyledText.class, null);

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
    }

    private static List<String> marked(StyledText text) {
        return Arrays.stream(text.getStyleRanges()).map(range -> text.getText(range.start, range.start + range.length - 1)).toList();
    }
}
